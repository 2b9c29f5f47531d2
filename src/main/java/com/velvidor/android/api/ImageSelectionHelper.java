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

/**
 * Offers "take photo" or "choose from library" and reports the chosen image to the listener as a
 * plain file path Uri, or as the picked Uri when its provider has no path. The host must forward
 * onActivityResult to this helper.
 */
public class ImageSelectionHelper {
	
	private static final String TAG = "ImageSelectionHelper";
	
	public interface ImageSelectionListener {
		public void onImageSelected(Uri imageUri);
	}
	
	private static final int REQUEST_IMAGE_LIBRARY = 100;
	private static final int REQUEST_IMAGE_CAMERA = 101;
	private Activity mParent;
	private Fragment mParentFragment;
	
	private Uri mImageUri;
	private ImageSelectionListener mImageSelectedListener;
	
	public ImageSelectionHelper(Activity parent, ImageSelectionListener imageSelectionListener) {
		mParent = parent;
		mImageSelectedListener = imageSelectionListener;
	}

	/**
	 * With a fragment, results arrive in the fragment's onActivityResult, which must forward them
	 * here.
	 */
	public ImageSelectionHelper(Activity parent, Fragment fragment, ImageSelectionListener imageSelectionListener) {
		mParent = parent;
		mParentFragment = fragment;
		mImageSelectedListener = imageSelectionListener;
	}

	public void startImageSelection(String title) {
		showDialog(title);
	}
	
	public void startImageSelection(int titleRes) {
		showDialog(mParent.getString(titleRes));
	}
	
	private void showDialog(String title){
		final CharSequence[] items = {
				mParent.getText(R.string.text_take_new_photo),
				mParent.getText(R.string.choose_from_library)
				};
		AlertDialog.Builder builder = new AlertDialog.Builder(mParent);
		builder.setTitle(title);
		builder.setItems(items, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int item) {
				// Index 0 is the camera entry, matching the order of items above.
				if (item == 0) {
					captureImage();
				} else {
					openLibrary();
				}
			}
		});
		builder.setNegativeButton(mParent.getText(R.string.text_cancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});
		builder.setCancelable(true);
		
		AlertDialog dialog = builder.create();
		dialog.show();
	}
	
	/**
	 * Only RESULT_OK of this helper's two requests is handled, so a cancelled pick gives no
	 * callback. For the camera, mImageUri was already set in captureImage before the camera started.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			case REQUEST_IMAGE_LIBRARY:
				mImageUri = data.getData();
				if (mImageUri != null) {
					// Turns the content Uri into the MediaStore DATA path, so both branches hand
					// the listener a file path where the provider has one.
					mImageUri = Uri.parse(convertMediaUriToPath(mImageUri));
				}
				break;
			}
			if (mImageSelectedListener != null
					&& (requestCode == REQUEST_IMAGE_LIBRARY || requestCode == REQUEST_IMAGE_CAMERA)) {
				mImageSelectedListener.onImageSelected(mImageUri);
			}
		}
	}
	
	/**
	 * Returns the DATA column of the first row of the query result, or the Uri itself when the
	 * provider gives no such path.
	 */
	protected String convertMediaUriToPath(Uri uri) {
	    String [] proj={MediaStore.Images.Media.DATA};
	    Cursor cursor = mParent.getContentResolver().query(uri, proj,  null, null, null);
	    int column_index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
	    cursor.moveToFirst();
	    String path = column_index < 0 ? null : cursor.getString(column_index);
	    cursor.close();
	    return path != null ? path : uri.toString();
	}
	
	private void openLibrary() {
		Intent i = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		i.setType("image/*");
		if (mParentFragment != null) {
			mParentFragment.startActivityForResult(i, REQUEST_IMAGE_LIBRARY);
		} else {
			mParent.startActivityForResult(i, REQUEST_IMAGE_LIBRARY);
		}
	}
	
	private void captureImage() {
		Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// The file name is made unique by the current time in milliseconds, e.g. img_<millis>.jpg
		// in the DCIM folder.
		mImageUri = Uri.fromFile(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), 
				"img_" + String.valueOf(System.currentTimeMillis()) + ".jpg"));
		i.putExtra(MediaStore.EXTRA_OUTPUT, mImageUri);
		// the listener receives a plain file path rather than a file:// uri
		String uri =  mImageUri.toString().replace("file://", "");
		mImageUri = Uri.parse(uri);
		if (mParentFragment != null) {
			mParentFragment.startActivityForResult(i, REQUEST_IMAGE_CAMERA);
		} else {
			mParent.startActivityForResult(i, REQUEST_IMAGE_CAMERA);
		}
	}

}
