/*
 * Shows one dash's items as swipeable pages, with a thumbnail strip underneath that follows the
 * pager and also drives it. Creating the view shows a loading dialog and sends API requests. Their
 * replies arrive in onRequestSuccess, which either stores the dash metadata for the title bar or,
 * for any other reply, records a view and starts loader 0. Loader 0 reads the saved page position
 * for the dash and then starts loader 1, which queries the dash's items, builds the pager adapter
 * and the strip, and restores the page. Pausing destroys both loaders and resuming restarts the
 * chain. The host activity must implement the three callback interfaces it is cast to on attach.
 */
package com.velvidor.android.ui.dashitems;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.RemoteException;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.velvidor.android.R;
import com.velvidor.android.api.DashesApiHelper;
import com.velvidor.android.api.RequestTokens;
import com.velvidor.android.model.DashItem;
import com.velvidor.android.model.TitleBar;
import com.velvidor.android.provider.VelviDorContract;
import com.velvidor.android.ui.dashlist.DashesInterface;
import com.velvidor.android.ui.widget.LoadingDialog;
import com.velvidor.android.util.AuthorizedImageLoader;
import com.velvidor.android.util.Prefs;
import com.drarivio.android.api.Response;
import com.drarivio.android.api.ResponseReceiver;

import java.util.ArrayList;

/**
 * Fragment with details of a Dash.
 */
public class DashDetailsFragment extends SherlockFragment implements ResponseReceiver{
    
    
    
    private int mDashId;
    private int mDashItemId;
    /**
     * onCreate treats zero as not yet loaded, so zero flags or an empty participation trigger a
     * dash request.
     */
    private int mPrivacyFlags;
    private String mDashName;
    private String mMyParticipation;
    /**
     * Description of the row whose id equals mDashItemId, found while the strip is built and
     * passed to openComments.
     */
    private String mDashItemDesc;
    private TitleBar mTitleDashDetails;
    protected ViewPager mViewPager;
    private DashItemsPagerAdapter mAdapter;
    private Dialog mDialog;
    private TextView mTextEmpty;
    private LinearLayout mIndicatorLayout;
    private HorizontalScrollView mPageIndicator;
    private DashesApiHelper mDashesApiHelper;
    private setTitleBar mTitleBarListener;
    private openComment mListener;
    private DashesInterface mDashesInterfaceListener;
    /**
     * Set by onPause, which destroys both loaders, so onResume knows it must restart the
     * position-then-items chain.
     */
    private boolean mPaused;
    /**
     * Page to show. It is read from the saved position row, updated while the pager scrolls, and
     * applied only when it is below the adapter count.
     */
    private int mCurrentPosition;
    private ImageButton mButtonBottomMenu;
    /**
     * Set by updateDash; the next onResume fetches the dash once and clears it.
     */
    private boolean mUpdateDash;
    private boolean mIsFeedComment;
    /**
     * Static, so every instance of this fragment shares it. setIsFeedComment resets it to 0, and
     * the first strip build that opens comments raises it, which blocks further opens until the
     * next reset.
     */
    private static int mFeedCommentCounter = 0;
    /**
     * Cursor position of the row matching mDashItemId, or -1 when no row matched in the latest
     * strip build.
     */
    private int mFeedPosition = -1;
   
    
	public int getDashId() {
		return mDashId;
	}

	public int getPrivacyFlags() {
		return mPrivacyFlags;
	}

	public String getMyParticipation() {
		return mMyParticipation;
	}

	public void setDashId(int dashId) {
	    mDashId = dashId;
    }
	
	public TitleBar getTitleBar() {
        return mTitleDashDetails;
    }

    public void setTitleBar(TitleBar titleBarText) {
        mTitleDashDetails = titleBarText;
    }
    
    public void setDashName(String name){
        mDashName = name;
    }
    
    /**
     * Item to bring into view and, when mIsFeedComment is set, to open comments for;
     * configPagerIndicator clears it to 0 once a matching row is found.
     */
    public void setDashItemId(int itemId){
        mDashItemId = itemId;
    }
    
	public String getDashName() {
		return mDashName;
	}

	public void setPrivacyFlags(int privacyFlags) {
		mPrivacyFlags = privacyFlags;
	}

	public void setMyParticipation(String myParticipation) {
		mMyParticipation = myParticipation;
	}
	
	/**
	 * Only sets the flag; the request goes out in the next onResume.
	 */
	public void updateDash() {
        mUpdateDash = true;
    }

	public ImageButton getBottomMenu() {
        return mButtonBottomMenu;
    }

    public void setBottomMenu(ImageButton buttonBottomMenu) {
        mButtonBottomMenu = buttonBottomMenu;
    }

    /**
     * Resetting the shared counter lets the next strip build open comments one more time.
     */
    public void setIsFeedComment(boolean value){
	    mIsFeedComment = value;
	    mFeedCommentCounter = 0;
	}
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Runs only on first creation, so a restored fragment skips this request. The dash is
        // fetched when the privacy flags are still 0 or the participation is empty, for example
        // when the caller set only the dash id.
        if (savedInstanceState == null) {
            if (mPrivacyFlags == 0 || TextUtils.isEmpty(mMyParticipation)) {
                mDashesApiHelper = new DashesApiHelper(getActivity(), this);
                mDashesApiHelper.getDash(mDashId);
            }
        }
	}
	
	@Override
	public void onResume() {
	    super.onResume();

	    if (mUpdateDash) {
            mDashesApiHelper = new DashesApiHelper(getActivity(), this);
            mDashesApiHelper.getDash(mDashId);
            mUpdateDash = false;
        }
	    
	    if (mPaused) {
	        // Starting loader 0 is enough, because its finish starts loader 1, so both loaders are
	        // rebuilt after onPause destroyed them.
	        getLoaderManager().initLoader(0, null, loaderPosition);
	        mPaused = false;
	    }
	    mDashesInterfaceListener.resumeFragment(this);
	}
	
	@Override
	public void onPause() {
	    // Destroying both loaders makes a resume query the position and the items again instead of
	    // reusing old cursors.
	    getLoaderManager().destroyLoader(0);
	    getLoaderManager().destroyLoader(1);
	    mPaused = true;
	super.onPause();
	}

	@Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Each cast throws ClassCastException if the activity lacks that interface, and it is
        // rethrown with a message naming the activity.
        try {
            mTitleBarListener = (setTitleBar) activity;
            mDashesInterfaceListener = (DashesInterface) activity;
            mListener = (openComment) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement corresponding interface.");
        }
    }
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        View root = inflater.inflate(R.layout.fragment_dash_details, container, false);
       
        mViewPager = (ViewPager) root.findViewById(R.id.pager_dash_items);
        mTextEmpty = (TextView) root.findViewById(android.R.id.empty);
        mPageIndicator = (HorizontalScrollView) root.findViewById(R.id.page_indicator);
        
        // The dialog stays up until the items loader first finishes and hides it.
        mDialog = new LoadingDialog(getActivity(), R.string.text_loading);
        mDialog.show();
        
        DashesApiHelper dashesApiHelper = new DashesApiHelper(getActivity(), this);
        // The dash is requested only when no name was set, while the items are always requested.
        // Any reply other than a dash or dash view reply starts the loaders in onRequestSuccess.
        if (mDashName == null) {
            dashesApiHelper.getDash(mDashId);
        }
        dashesApiHelper.getDashItems(mDashId);
       
        return root;

    }
    
    

    /**
     * Loader to query items according to Dash Id.
     */
    private LoaderManager.LoaderCallbacks<Cursor> loaderItems = new LoaderManager.LoaderCallbacks<Cursor>() {
        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            // Rows are limited to this dash and ordered by dash_item_id, so pager pages, strip
            // thumbnails and cursor positions all share one order.
            String selection = "dash_id=?";
            String[] selectionArgs = {String.valueOf(mDashId)};
            return new CursorLoader(getActivity(), VelviDorContract.MyDashesItems.CONTENT_URI,
                    DashItemsQuery.PROJECTION, selection, selectionArgs,
                    "dash_item_id ASC");
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
            // A new adapter is built on each load with the current flags and participation, so
            // pages pick up values fetched since the last load.
            mAdapter = new DashItemsPagerAdapter(getActivity(), getFragmentManager(), cursor, mPrivacyFlags, mMyParticipation);
            mViewPager.setAdapter(mAdapter);
            
            if (mAdapter.getCount() > 0) {
                mTextEmpty.setVisibility(View.GONE);
            }
            else {
                mTextEmpty.setVisibility(View.VISIBLE);
            }
            
            if (mDialog.isShowing()) {
               mDialog.hide();
            }
            
            // A saved position past the last item, for example 5 with 3 items, is ignored and the
            // pager stays on its default page.
            if (mCurrentPosition < mAdapter.getCount()) {
                mViewPager.setCurrentItem(mCurrentPosition);
            }
            
            // The strip is rebuilt from the same cursor, which it rewinds with moveToFirst, and
            // the page listener is attached again afterwards.
            configPagerIndicator(cursor);
            
            configViewPager();
            
            markItemSelected(mIndicatorLayout, mCurrentPosition);
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {

        }
    };
    
    /**
     * Loader 0 reads the last saved pager position for the dash and then starts the items loader,
     * so the position is known before the pages are shown.
     */
    private LoaderManager.LoaderCallbacks<Cursor> loaderPosition = new LoaderManager.LoaderCallbacks<Cursor>() {
        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            String selection = "dash_id=?";
            String[] selectionArgs = {String.valueOf(mDashId)};
            return new CursorLoader(getActivity(), VelviDorContract.CurrentItemPositions
                    .buildCurrentItemPositionUri(mDashId), CurrentItemPositionsQuery.PROJECTION
                    , selection, selectionArgs, null);
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
            // With no saved row, mCurrentPosition keeps its current value, which is 0 on first
            // use.
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                mCurrentPosition = cursor.getInt(CurrentItemPositionsQuery.POSITION);
            }
            
            // initLoader reuses loader 1 if it already exists instead of creating a new query.
            getLoaderManager().initLoader(1, null, loaderItems);
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {
            
        }
    };

    private void configViewPager() {
        // Number of items that will be cached in each side of the fragment that is being shown
        mViewPager.setOffscreenPageLimit(3);

        mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
               
            }
            
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // onPageScrolled reports the leftmost visible page while dragging, so the
                // highlight and the saved position follow the swipe as it happens.
                mCurrentPosition = position;
                markItemSelected(mIndicatorLayout, position);
            }
            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    /**
     * Configures the Page Filmstrip indicator that will be displayed
     * at the bottom of the screen
     */
    private void configPagerIndicator(Cursor cursor) {

        Drawable background = getResources().getDrawable(R.drawable.img_film_strip_text);
        
        Activity activity = getActivity();
        
        // Every thumbnail takes the text strip drawable's intrinsic height, with its width
        // wrapping the content, so the strip has one uniform height.
        int height = background.getIntrinsicHeight();

        // A new layout is made on every load and swapped into the scroll view at the end, so
        // thumbnails from earlier loads are dropped.
        mIndicatorLayout = new LinearLayout(activity);
        mIndicatorLayout.setOrientation(LinearLayout.HORIZONTAL);
        String accessToken = Prefs.getString(activity, "com.velvidor.android.ACCESS_TOKEN");
        
        cursor.moveToFirst();
        // Reset so that a match from an earlier load cannot carry over.
        mFeedPosition = -1;
        String itemId;
        
        while (!cursor.isAfterLast()) {
            ImageView imgView = new ImageView(activity);
            
            // Image items load their thumbnail URL with the stored access token and keep the URL
            // as the view tag. Text and video items use fixed drawables, and any other type leaves
            // the view without an image.
            String type = cursor.getString(DashItemsQuery.ITEM_TYPE);
            // Check type to download correct img for indicator
            if (type.equalsIgnoreCase(DashItem.TYPE_IMAGE)) {
                String imgUrl = cursor.getString(DashItemsQuery.THUMB_URL);
                AuthorizedImageLoader.getInstance(activity).displayImage(imgUrl, imgView, accessToken);
                imgView.setTag(imgUrl);
            }
            else if (type.equalsIgnoreCase(DashItem.TYPE_TEXT)) {
                imgView.setImageResource(R.drawable.img_film_strip_text);
            }
            else if (type.equalsIgnoreCase(DashItem.TYPE_VIDEO)) {
                imgView.setImageResource(R.drawable.img_film_strip_video);
            }
            
            // Remember the position and description of the dash item id set on this fragment
            itemId = cursor.getString(DashItemsQuery.DASH_ITEM_ID);
            // Ids are compared as strings, for example row "42" against mDashItemId 42.
            if (itemId.equals(String.valueOf(mDashItemId))) {
                mDashItemDesc = cursor.getString(DashItemsQuery.DESCRIPTION);
                mFeedPosition = cursor.getPosition();
                cursor.moveToPosition(mFeedPosition);
               
            }
            imgView.setAdjustViewBounds(true);
            imgView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            imgView.setBackgroundDrawable(null);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, height);
            imgView.setLayoutParams(layoutParams);
            mIndicatorLayout.addView(imgView);
            
            // The index is captured as final so each click listener selects its own page. It
            // equals the cursor position because one view is added per row.
            final int indexOfChild = mIndicatorLayout.indexOfChild(imgView);
           
            // Select the matched item if any, otherwise the current position
            if (mFeedPosition >= 0) {
                // This runs on each pass, so after a match every later row reapplies it.
                // Highlighting only reaches the thumbnails added so far.
                markItemSelected(mIndicatorLayout, mFeedPosition);
                mViewPager.setCurrentItem(mFeedPosition, true);
            }
            else {
                markItemSelected(mIndicatorLayout, mCurrentPosition);
            }
            
            
            
        
            imgView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    
                    markItemSelected(mIndicatorLayout, indexOfChild);
                    mViewPager.setCurrentItem(indexOfChild, true);
                }
            });
            cursor.moveToNext();
        }

        // If the flag is true open comments for the item found above, with its description
        if (mIsFeedComment) {
            // The shared counter limits opening comments to once, even though the strip is
            // rebuilt on every load.
            if (mFeedCommentCounter <= 0) {
                mListener.openComments(mDashItemId, mDashItemDesc);
                mFeedCommentCounter++;
            }
        }
        // The requested item is brought up once; later loads keep the page the user is on.
        if (mFeedPosition >= 0) {
            mDashItemId = 0;
        }
       
        // Clearing first keeps the scroll view to a single child, which HorizontalScrollView
        // requires.
        mPageIndicator.removeAllViews();
        mPageIndicator.addView(mIndicatorLayout);
    }


    /**
     * Gives appearance to a View that
     * represents the item being shown in the Screen.
     * @param layout
     * @param position the selected view position
     */
    private void markItemSelected(LinearLayout layout, int position) {
        ImageView imgView;
        Rect scrollBounds;
        Display display;
        int deviceCenter;
        
        // Every thumbnail is reframed: the one at position gets white_frame and the rest get
        // no_frame. A position with no thumbnail leaves all of them unframed.
        for (int i = 0; i < layout.getChildCount(); i++) {
            imgView = (ImageView) layout.getChildAt(i);

            if (i == position) {
                imgView.setBackgroundResource(R.drawable.white_frame);
                scrollBounds = new Rect();
                imgView.getHitRect(scrollBounds);

                // If is not visible will scroll to it
                if (!imgView.getLocalVisibleRect(scrollBounds)) {
                    // getLocalVisibleRect returns false only when no part of the thumbnail is on
                    // screen. The strip then scrolls so the thumbnail's left edge lands half a
                    // display width in. For example, left 1500 on a 1080-pixel display scrolls to
                    // x 960, while left 200 gives -340, which HorizontalScrollView clamps to 0.
                    display = getActivity().getWindowManager().getDefaultDisplay();
                    deviceCenter = display.getWidth() / 2;
                    mPageIndicator.scrollTo((imgView.getLeft() - deviceCenter), 0);
                }
            }
            else {
                imgView.setBackgroundResource(R.drawable.no_frame);
            }
        }
    }
    
    /**
     * Builds the title bar entry from the dash name with fixed flags, keeps it for getTitleBar and
     * passes it to the host.
     */
    private void setDashTitle(String name) {
        mTitleDashDetails = 
                new TitleBar(name, false, false, true, false);
        mTitleBarListener.setTitleBarText(mTitleDashDetails);
    }
    
    @Override
    public void onRequestSuccess(int token, Response response) {
        
        // Token 9 is the dash request, token 17 the dash view request
        if (token == RequestTokens.REQUEST_GET_DASH) {
            // The name, flags and participation read here feed the title and the next adapter that
            // the items loader builds.
            mDashName = response.getResults().getString(Tags.DASH_NAME);
            mPrivacyFlags = response.getResults().getInt(Tags.PRIVACY_FLAGS);
            mMyParticipation = response.getResults().getString(Tags.MY_PARTICIPATION);
            setDashTitle(mDashName);
        }
        else if (token != RequestTokens.REQUEST_DASH_VIEW) {
            // Refreshes the current opened views
            DashesApiHelper dashesApiHelper = new DashesApiHelper(getActivity(), this);
            // Dash view replies are kept out of this branch, so they do not trigger another dash
            // view request. Every other reply records a view when the id is set and starts the
            // position loader.
            if (mDashId != 0)
            dashesApiHelper.dashView(mDashId);
            getLoaderManager().initLoader(0, null, loaderPosition);

        }
        }

    @Override
    public void onRequestError(int token, Exception e) {
        // Inform user of error
        Toast.makeText(getActivity(), R.string.error_unknown, Toast.LENGTH_LONG)
                .show();
    }
    
    /**
     * Apply all the operations and set the changes on the corresponding URI
     *
     * @param operations as ContentProviderOperation list
     * @param resolver as ContentResolver
     */
    protected int applyOperations(ArrayList<ContentProviderOperation> operations
            , ContentResolver resolver) {
        // Returns how many results the batch produced, or 0 when applyBatch throws a
        // RemoteException or OperationApplicationException, both of which are swallowed.
        int insertedItemsCount = 0;
        ContentProviderResult[] result;
        try {
            // The authority must match the one the VelviDor content provider is registered under.
            result = resolver.applyBatch("com.velvidor.android.provider", operations);
            insertedItemsCount = result.length;
        }
        
        catch (RemoteException e) { }
        
        catch (OperationApplicationException e) { }
        
        return insertedItemsCount;
    }
    
    /**
     * Implemented by the host activity to receive the title bar built from the dash name.
     */
    public interface setTitleBar{
        public void setTitleBarText(TitleBar title);
    }
    
    /**
     * Implemented by the host activity to open comments for an item id together with its
     * description.
     */
    public interface openComment {
        public void openComments(int itemId, String itemDesc);
    }
    
    /**
     * Keys read from the results of the dash response.
     */
    private interface Tags {
        static final String RESULT = "result";
        static final String DASH_NAME = "name";
        static final String PRIVACY_FLAGS = "privacyFlags";
        static final String MY_PARTICIPATION = "myDashParticipation";
    }
    
    /**
     * Column indexes into PROJECTION. Each index must match its column's place in the array, so
     * adding or reordering a column means renumbering these.
     */
    public interface DashItemsQuery {
        static final int _ID = 0;
        static final int DASH_ITEM_ID = 1;
        static final int DASH_ID = 2;
        static final int ITEM_TYPE = 3;
        static final int CREATED_DATE = 4;
        static final int PERSONA_ID = 5;
        static final int PERSONA_NAME = 6;
        static final int LIKE_COUNT = 7;
        static final int DISLIKE_COUNT = 8;
        static final int FLAGGED_COUNT = 9;
        static final int IS_LIKED_BY_ME = 10;
        static final int IS_DISLIKED_BY_ME = 11;
        static final int IS_FLAGGED_BY_ME = 12;
        static final int PROFILE_PHOTO_THUMB_URL = 13;
        static final int PROFILE_PHOTO_URL = 14;
        static final int COMMENTS_COUNT = 15;
        static final int DESCRIPTION = 16;
        static final int URL = 17;
        static final int ORIGINAL_URL = 18;
        static final int THUMB_URL = 19;
        static final int IS_COVER_PHOTO = 20;
        
        final static String[] PROJECTION = {
            "_id",
            "dash_item_id",
            "dash_id",
            "item_type",
            "created_date",
            "persona_id",
            "persona_name",
            "like_count",
            "dislike_count",
            "flagged_count",
            "is_liked_by_me",
            "is_disliked_by_me",
            "is_flagged_by_me",
            "profile_photo_thumb_url",
            "profile_photo_url",
            "comments_count",
            "description",
            "url",
            "original_url",
            "thumb_url",
            "is_cover_photo"
        };

    }
    
    /**
     * Indexes into this PROJECTION, used by the position loader; POSITION must stay at index 2.
     */
    public interface CurrentItemPositionsQuery {
        final static int _ID = 0;
        final static int DASH_ID = 1;
        final static int POSITION = 2;
        
        final static String[] PROJECTION = {
            "_id",
            "dash_id",
            "position",
        };
    }

}
