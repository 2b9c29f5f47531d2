/*
 * Shows a paged list of dashes, either the current user's or a given persona's, chosen by
 * constructor flags. loadDashes requests a page over the API; on success the reported total is
 * stored and loader 1 reads film-strip items. When those arrive they go to the adapter, and loader
 * 0 is started for the dash rows, which are swapped into the adapter before the loading dialog is
 * hidden. Scrolling to the end requests further pages until the list count equals the total. The
 * host activity must implement onDashClickListener, onDashCountChanged and DashesInterface.
 */
package com.velvidor.android.ui.dashlist;

import android.app.Activity;
import android.app.Dialog;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageButton;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockListFragment;
import com.velvidor.android.R;
import com.velvidor.android.api.DashesApiHelper;
import com.velvidor.android.model.TitleBar;
import com.velvidor.android.provider.VelviDorContract;
import com.velvidor.android.ui.widget.LoadingDialog;
import com.drarivio.android.api.Response;
import com.drarivio.android.api.ResponseReceiver;

public class DashesListFragment extends SherlockListFragment implements
        ResponseReceiver, AbsListView.OnScrollListener {
    private onDashClickListener mListener;
    private onDashCountChanged mOnDashCountChanged;
    private DashesInterface mDashesInterfaceListener;
    private DashesCursorAdapter mAdapter;
    private ImageButton mButtonBottomMenu;
    private Dialog mDialog;
    private int mPersonaId;
    private boolean mFragmentPaused;
    /**
     * mOffset is where the next page starts, mTotalDashes is the server's total, and
     * mFirstVisibleItem is the first visible position seen at the last scroll callback.
     */
    private int mOffset, mTotalDashes, mFirstVisibleItem;
    private boolean mIsMyDashes;
    private boolean mIsUserProfile;
    /**
     * Size of the first page; later pages are sized from the visible row count.
     */
    private static int DASHES_INITIAL_GET = 10;

    private interface Tags {
        String TOTAL = "total";
    }

    public interface onDashClickListener {
        public void onDashClick(final int dashId,
                                final String dashName,
                                final int privacy,
                                final String myParticipation);
    }

    public interface onDashCountChanged {
        public void UpdateDashCount(int count);
    }

    /**
     * Exactly one flag must be true for loadDashes to do anything. With the no-argument
     * constructor both flags stay false and nothing loads.
     */
    public DashesListFragment(int personaId, boolean isMyDashes, boolean isUserProfile) {
        super();
        mPersonaId = personaId;
        mIsMyDashes = isMyDashes;
        mIsUserProfile = isUserProfile;
    }

    public DashesListFragment() {
        super();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_dashes_list, container,
                false);

        mDialog = new LoadingDialog(this.getActivity(),
                R.string.text_loading_dashes);

        return view;
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        // The clicked position is used directly as the cursor row.
        Cursor c = mAdapter.getCursor();
        c.moveToPosition(position);
        int dashId = c.getInt(DashesCursorAdapter.DashesQuery.DASH_ID);
        String dashName = c.getString(DashesCursorAdapter.DashesQuery.DASH_NAME);
        String myParticipation = c.getString(DashesCursorAdapter.DashesQuery.MY_PARTICIPATION);
        int privacy = c.getInt(DashesCursorAdapter.DashesQuery.PRIVACY_FLAGS);
        mListener.onDashClick(dashId, dashName, privacy, myParticipation);
    }

    @Override
    public void onResume() {
        // Each resume restarts paging from the first page.
        mOffset = 0;
        loadDashes(DASHES_INITIAL_GET);
        // After a pause the adapter is set on the list again, and the host is told only when this
        // shows the user's own dashes.
        if (mFragmentPaused) {
            this.getListView().setAdapter(mAdapter);
            if (mIsMyDashes) {
                mDashesInterfaceListener.resumeFragment(this);
            }
        }
        mFragmentPaused = false;
        super.onResume();
    }

    @Override
    public void onPause() {
        // Destroying both loaders makes the next initLoader calls create fresh ones instead of
        // reusing the old loaders and their data.
        this.getLoaderManager().destroyLoader(0);
        this.getLoaderManager().destroyLoader(1);
        mFragmentPaused = true;
        super.onPause();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // This makes sure that the container activity has implemented
        // the interface. If not, it throws an exception.
        try {
            // All three casts must succeed; any failure is rethrown with a clearer message.
            mListener = (onDashClickListener) activity;
            mOnDashCountChanged = (onDashCountChanged) activity;
            mDashesInterfaceListener = (DashesInterface) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement corresponding interface.");
        }
    }

    public ImageButton getBottomMenu() {
        return mButtonBottomMenu;
    }

    public void setBottomMenu(ImageButton menu) {
        mButtonBottomMenu = menu;
    }

    public TitleBar getTitleBar() {
        return null;
    }

    /**
     * Loader 0 supplies the dash rows; the URI is chosen by the same flag that loadDashes checked.
     */
    LoaderManager.LoaderCallbacks<Cursor> loaderDashes = new LoaderManager.LoaderCallbacks<Cursor>() {
        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            Uri uri = null;
            if (mIsMyDashes) {
                uri = VelviDorContract.MyDashes.CONTENT_URI;
            } else if (mIsUserProfile) {
                uri = VelviDorContract.UserProfileDashes.CONTENT_URI;
            }
            return new CursorLoader(getActivity(), uri,
                    DashesCursorAdapter.DashesQuery.PROJECTION, null, null, null);
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
            mAdapter.swapCursor(cursor);
            mAdapter.notifyDataSetChanged();

            if (mDialog.isShowing()) {
                // Hides the dialog shown by loadDashes once rows are in the adapter.
                mDialog.hide();
            }
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {
            if (mDialog.isShowing()) {
                mDialog.hide();
            }
        }
    };

    /**
     * Loader 1 supplies film-strip items, sorted ascending by strip_item_id for both sources.
     */
    LoaderManager.LoaderCallbacks<Cursor> loaderDashItems = new LoaderManager.LoaderCallbacks<Cursor>() {
        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            Uri uri = null;
            String sort_field = null;
            if (mIsMyDashes) {
                uri = VelviDorContract.MyDashesFilmStrips.CONTENT_URI;
                sort_field = "strip_item_id";
            } else if (mIsUserProfile) {
                uri = VelviDorContract.UserProfileFilmStrips.CONTENT_URI;
                sort_field = "strip_item_id";
            }
            return new CursorLoader(getActivity(), uri,
                    DashesCursorAdapter.FilmStripsQuery.PROJECTION, null, null, sort_field + " ASC");
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
            // The strip cursor is set before the rows load, so rows bound afterwards find their
            // items; forceLoad makes an existing loader 0 read again.
            mAdapter.setDashItemsCursor(cursor);
            getLoaderManager().initLoader(0, null, loaderDashes).forceLoad();
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {
            mDialog.hide();
        }
    };

    private void loadDashes(int limit) {
        // True only when exactly one of the two flags is set.
        if (mIsMyDashes != mIsUserProfile) {
            // Created on the first load with no cursor; rows appear once loader 0 delivers.
            if (mAdapter == null) {
                mAdapter = new DashesCursorAdapter(getActivity(), null);
                this.getListView().setAdapter(mAdapter);
            }
            DashesApiHelper dashesApiHelper = new DashesApiHelper(
                    this.getActivity(), this);
            if (mIsMyDashes) {
                dashesApiHelper.getMyDashes(mOffset, limit);
            } else if (mIsUserProfile) {
                dashesApiHelper.getDashesByUser(mPersonaId, mOffset, limit);
            }
            // Advanced when the request is sent, not when it answers. A first page moves the
            // offset 0→10; a later request of 12 then starts at 10 and moves it to 22.
            mOffset += limit;
    
            this.getListView().setOnScrollListener(this);
            mDialog.show();
        }
    }

    @Override
    public void onRequestSuccess(int token, Response response) {
        // A page that arrives after the list has left its activity has nothing to show.
        if (!isAdded()) {
            return;
        }
        // Kept so onScroll can stop paging once the list holds this many rows.
        mTotalDashes = response.getResults().getInt(Tags.TOTAL);
        if (mIsUserProfile) {
            mOnDashCountChanged.UpdateDashCount(mTotalDashes);
        }
        // After the first page this reuses loader 1 rather than creating another.
        this.getLoaderManager().initLoader(1, null, loaderDashItems);
    }

    @Override
    public void onRequestError(int token, Exception exception) {
        if (mDialog.isShowing()) {
            mDialog.hide();
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,
            int visibleItemCount, int totalItemCount) {
        // Loads more only when the last row is visible, the list is non-empty, the first visible
        // row changed since the last callback, the list is not at the top, and fewer rows than the
        // total are loaded. With 30 in total, 10 loaded and rows 4 to 9 visible, 4+6 ≥ 10 holds
        // and 12 more are requested.
        boolean loadMore = (firstVisibleItem + visibleItemCount >= totalItemCount
                && totalItemCount > 0
                && firstVisibleItem != mFirstVisibleItem
                && firstVisibleItem > 0 && totalItemCount != mTotalDashes);

        // Updated on every callback so a repeated callback at the same position does not request
        // the same page again.
        mFirstVisibleItem = firstVisibleItem;
        if (loadMore) {
            // Each later page is twice the number of visible rows.
            loadDashes(visibleItemCount * 2);
        }
    }

    /**
     * Paging uses only onScroll, so scroll state changes are ignored.
     */
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {}
}
