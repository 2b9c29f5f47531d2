/*
 * Shows a text dash item. It inflates the text layout through the base class, makes the body
 * scrollable and fills it from the description column once the item row loads. Its factory passes
 * no description argument, so the base class holds null for the description it hands to the
 * comments listener.
 */
package com.velvidor.android.ui.dashitems;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velvidor.android.R;

public class DashItemTextFragment extends DashItemBaseFragment implements
		LoaderManager.LoaderCallbacks<Cursor> {

	private TextView mTextDashItemText;

	/**
	 * Puts three of the base class's argument keys and leaves out the description key.
	 */
	public static DashItemTextFragment newInstance(int dashItemId,
			int privacyFlags, String myParticipation) {
		DashItemTextFragment f = new DashItemTextFragment();
		Bundle args = new Bundle();

		args.putInt("com.velvidor.android.DASH_ITEM_ID", dashItemId);
		args.putInt("com.velvidor.android.PRIVACY_FLAGS", privacyFlags);
		args.putString("com.velvidor.android.MY_PARTICIPATION",
				myParticipation);
		f.setArguments(args);

		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mViewId = R.layout.fragment_dashitem_text;
		View view = super.onCreateView(inflater, container, savedInstanceState);
		mTextDashItemText = (TextView) view
				.findViewById(R.id.text_dashitem_text);
		// ScrollingMovementMethod lets the body scroll inside its own bounds when the text is
		// longer than the view.
		mTextDashItemText.setMovementMethod(new ScrollingMovementMethod());
		return view;
	}

	@Override
	protected void fillViews() {
		super.fillViews();
		// The item's text is stored in the description column.
		String text = mCursor.getString(DashDetailsFragment.DashItemsQuery.DESCRIPTION);
		mTextDashItemText.setText(text);
	}

}
