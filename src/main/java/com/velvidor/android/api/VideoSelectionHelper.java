/*
 * Shows a two-item dialog that lets the user either record a video or pick one from the video
 * library. It launches the matching intent from the fragment, if one was given, or else from the
 * activity. When the host forwards the activity result, it looks up the file path behind the
 * returned content URI and hands that path to the listener as a Uri. The listener fires only if
 * the host passes its onActivityResult arguments to this helper.
 */
package com.velvidor.android.api;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;

import com.velvidor.android.R;

import java.io.File;

public class VideoSelectionHelper {
	private static final String TAG = VideoSelectionHelper.class.getSimpleName();

	/**
	 * Receives the chosen video as a Uri parsed from its media store file path, not the content
	 * URI the picker returned.
	 */
	public static interface VideoSelectionListener {
		void onVideoSelected(Uri videoUri);
	}

	private Activity mParent;
	/**
	 * When this is non-null, intents are started from the fragment, so the result arrives in the
	 * fragment's onActivityResult instead of the activity's.
	 */
	private Fragment mParentFragment; // <--Reference to parent fragment
	private VideoSelectionListener mVideoSelectedListener;
	/**
	 * The two request codes are handled the same way in onActivityResult; they let it ignore
	 * request codes that belong to the host's other launches.
	 */
	private final static int REQUEST_VIDEO_LIBRARY = 200;
	private final static int REQUEST_VIDEO_CAMERA = 201;	
	/**
	 * Set to a planned file Uri by takeVideo, then overwritten by the resolved path once a result
	 * comes back.
	 */
	private Uri mVideoUri;

	public VideoSelectionHelper(Activity parent,VideoSelectionListener videoSelectionListener) {
		this.mParent = parent;
		mVideoSelectedListener = videoSelectionListener;
	}
	
	/**
	 * Use this constructor when a fragment starts the selection, so that the result is delivered
	 * to that fragment.
	 */
	public VideoSelectionHelper(Activity parent, Fragment fragment,VideoSelectionListener videoSelectionListener) {
		this.mParent = parent;
		this.mParentFragment = fragment;
		mVideoSelectedListener = videoSelectionListener;
	}	

	public void startVideoSelection(final String dialogTitle) {
		showDialog(dialogTitle);
	}

	/**
	 * Resolves the string resource through the activity before the dialog is built.
	 */
	public void startVideoSelection(final int dialogTitleRes) {
		showDialog(mParent.getString(dialogTitleRes));
	}

	/**
	 * Item order matters: position 0 starts recording and any other position opens the library, so
	 * reordering the items means changing the click handler too.
	 */
	private void showDialog(String title) {
		final CharSequence[] items = {
				mParent.getText(R.string.text_take_video),
				mParent.getText(R.string.choose_from_library) };
		AlertDialog.Builder builder = new AlertDialog.Builder(mParent);
		builder.setTitle(title);
		builder.setItems(items, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				if (item == 0) {
					takeVideo();
				} else {
					openLibrary();
				}
			}
		});
		builder.setNegativeButton(mParent.getText(R.string.text_cancel),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				});
		// Back press or Cancel only closes the dialog, and no listener method is called.
		builder.setCancelable(true);
		AlertDialog alert = builder.create();
		alert.show();

	}
	
	/**
	 * Results other than RESULT_OK, and unknown request codes, are ignored, so backing out of the
	 * camera or picker leaves the listener uncalled.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			case REQUEST_VIDEO_LIBRARY:
			case REQUEST_VIDEO_CAMERA:
				mVideoUri = data.getData();
				// The content URI is swapped for a Uri parsed from its DATA path string before it
				// reaches the listener.
				mVideoUri = Uri.parse(convertMediaUriToPath(mVideoUri));
				if (mVideoSelectedListener != null) {
					mVideoSelectedListener.onVideoSelected(mVideoUri);
				}
				break;
			}
		}
	}	
	
	/**
	 * Queries the content resolver for the DATA column of the given URI, reads it from the first
	 * row and closes the cursor before returning.
	 */
	protected String convertMediaUriToPath(Uri uri) {
		String [] proj={MediaStore.Images.Media.DATA};
		Cursor cursor = mParent.getContentResolver().query(uri, proj, null, null, null);
		int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
		cursor.moveToFirst();
		String path = cursor.getString(column_index);
		cursor.close();
		return path;
	}	
	
	private void openLibrary() {
		// Picks from the external video collection, limited to video MIME types.
		final Intent intent = new Intent(Intent.ACTION_PICK,android.provider.MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
		intent.putExtra("return-data", true);
		intent.setType("video/*");
		if (mParentFragment != null) {
			mParentFragment.startActivityForResult(intent, REQUEST_VIDEO_LIBRARY);

		} else {			
			mParent.startActivityForResult(intent, REQUEST_VIDEO_LIBRARY);
		}
	}

	private void takeVideo() {
		final Intent intent = new Intent("android.media.action.VIDEO_CAPTURE");
		// Names the planned file after the current time in milliseconds; a value of 12345 gives
		// vid_12345.mp4 in the external storage root.
		mVideoUri = Uri.fromFile(new File(Environment.getExternalStorageDirectory(),"vid_" + String.valueOf(System.currentTimeMillis()) + ".mp4"));
		// EXTRA_VIDEO_QUALITY takes 0 for low quality and 1 for high, so this asks for low
		// quality.
		intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 0);
		if (mParentFragment != null) {// If the video is selected through a fragment
			mParentFragment.startActivityForResult(intent, REQUEST_VIDEO_CAMERA);
		} else {
			mParent.startActivityForResult(intent, REQUEST_VIDEO_CAMERA);
		}		
	}
	
}
