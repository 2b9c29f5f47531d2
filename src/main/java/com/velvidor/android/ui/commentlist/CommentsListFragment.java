/*
 * A list fragment for comments, backed by a CommentsCursorAdapter that starts with a null cursor.
 * onAttach checks that the host activity implements OnCommentsClickListener. onCreateView inflates
 * fragment_dashes_list and prepares a LoadingDialog with the loading-comments text. The fragment
 * takes API results through ResponseReceiver, whose two callbacks have empty bodies here.
 */
package com.velvidor.android.ui.commentlist;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.actionbarsherlock.app.SherlockListFragment;
import com.velvidor.android.R;
import com.velvidor.android.ui.widget.LoadingDialog;
import com.drarivio.android.api.Response;
import com.drarivio.android.api.ResponseReceiver;

public class CommentsListFragment extends SherlockListFragment implements ResponseReceiver {

	private Dialog mDialog;
	private CommentsCursorAdapter mAdapter;
	OnCommentsClickListener mListener;

	public static CommentsListFragment newInstance() {
		return new CommentsListFragment();
	}

	public interface OnCommentsClickListener {
		public void OnCommentsClicked(int id);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		View view = inflater.inflate(R.layout.fragment_dashes_list, container, false);
		mDialog = new LoadingDialog(getActivity(), R.string.text_loading_comments);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// With a null cursor the list has no rows until a cursor is supplied to the adapter.
		setListAdapter(new CommentsCursorAdapter(getActivity(), null));
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// This makes sure that the container activity has implemented
		// the callback interface. If not, it throws an exception
		try {
			// A host that does not implement the interface fails here, at attach time, with a
			// ClassCastException that names the activity.
			mListener = (OnCommentsClickListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement OnCommentsClickListener.");
		}

	}

	@Override
	public void onRequestSuccess(int token, Response data) {

	}

	@Override
	public void onRequestError(int token, Exception ex) {

	}

}
