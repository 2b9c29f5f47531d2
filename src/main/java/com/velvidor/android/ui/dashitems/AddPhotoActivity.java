/*
 * Shows a preview of one photo or video and lets the user describe it before it is added to a
 * dash; the IS_PHOTO extra picks the mode. A photo can go through an external image editor, whose
 * returned image replaces the preview. A video shows a thumbnail, and the filter and cover
 * controls are hidden. Add returns a DashItemPhoto or DashItemVideo under DASH_ITEM with
 * RESULT_OK, and Up returns RESULT_CANCELED.
 */
package com.velvidor.android.ui.dashitems;

import android.content.Intent;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.aviary.android.feather.FeatherActivity;
import com.velvidor.android.R;
import com.velvidor.android.api.ImageSelectionHelper;
import com.velvidor.android.model.DashItemPhoto;
import com.velvidor.android.model.DashItemVideo;
import com.velvidor.android.util.ImageLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class AddPhotoActivity extends SherlockFragmentActivity {
    // a request code to identify that we're receiving the
    // onActivityResult for the feather
    private static final int ACTION_REQUEST_FEATHER = 102;
    /**
     * Uri of the image sent to the editor, replaced by the Uri the editor returns.
     */
    private Uri mImageUri;
    private ImageSelectionHelper.ImageSelectionListener mImageSelectedListener;
    
    private String TAG = "AddPhotoActivity";
    
    /**
     * Only one of the two source strings is set, depending on isPhoto.
     */
    private String mPhotoUri;

    private String mVideoUri;

    private ImageView mImagePreview;
    private EditText mEditDescription;
    private CheckBox mCheckIsCover;
    /**
     * Copied into the returned item. It is -1 when the caller is still creating a new dash.
     */
    private int mDashId;
    private boolean isPhoto;
    private Button mFilter;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        
        // Only successful results are handled, so a cancelled edit leaves the preview unchanged.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case ACTION_REQUEST_FEATHER:
                    mImageUri = data.getData();
                    Bitmap bitmap = null;
                    try {
                        // If loading fails, bitmap stays null and the preview is cleared.
                        bitmap = MediaStore.Images.Media.getBitmap(this.getContentResolver(), mImageUri);
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    mImagePreview.setImageBitmap(bitmap);
                break;
            }
            // The listener is told only if one is set, and only after a successful result.
            if (mImageSelectedListener != null) {
                mImageSelectedListener.onImageSelected(mImageUri);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_photo);

        // Callers must pass extras. IS_PHOTO decides which source key is read.
        isPhoto = getIntent().getExtras().getBoolean("com.velvidor.android.IS_PHOTO");

        if (isPhoto) {
            mPhotoUri = getIntent().getExtras().getString(
                    "com.velvidor.android.USER_PHOTO_URI");
        } else {
            mVideoUri = getIntent().getExtras().getString(
                    "com.velvidor.android.VIDEO_URL");
        }

        mDashId = getIntent().getExtras().getInt(
                "com.velvidor.android.DASH_ID");

        // Show the Up button in the action bar.
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        initViews();
    }

    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
        case android.R.id.home:
            setResult(RESULT_CANCELED);
            finish();
            handled = true;
            break;
        default:
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    private void initViews() {
        mEditDescription = (EditText) findViewById(R.id.edit_photo_description);
        mImagePreview = (ImageView) findViewById(R.id.image_photo_preview);
        mCheckIsCover = (CheckBox) findViewById(R.id.check_is_cover_photo);
        mFilter = (Button) findViewById(R.id.addfilter); 
        
        mImagePreview.setTag(mPhotoUri);

        TextView textHeader = (TextView) findViewById(R.id.text_header);

        if (isPhoto) {
            // Photos load from their stored Uri string. For videos, a mini thumbnail is made from
            // the file path instead.
            ImageLoader.getInstance(this).displayImage(mPhotoUri, mImagePreview);
        } else {

            mFilter.setVisibility(View.INVISIBLE); //Hide Filter button.
            mCheckIsCover.setVisibility(View.INVISIBLE);    //Hide Set as Cover button.
            
            // createVideoThumbnail takes a file path, not a content Uri. If no frame can be read
            // it returns null and the preview stays empty.
            Bitmap thumbnail = ThumbnailUtils.createVideoThumbnail(mVideoUri,
                    MediaStore.Images.Thumbnails.MINI_KIND);
            mImagePreview.setImageBitmap(thumbnail);
            textHeader.setText(R.string.text_add_new_video);
            
        }
        
        mFilter.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                Intent newIntent = new Intent(AddPhotoActivity.this, FeatherActivity.class);
                // set the data - must be a Uri
                mImageUri = Uri.parse(mPhotoUri);
                newIntent.setData(mImageUri);

                // pass the optional output Uri
                newIntent.putExtra(MediaStore.EXTRA_OUTPUT,
                        Uri.parse("file://" + mImageUri));

                // pass the output format
                newIntent.putExtra("output-format",
                        Bitmap.CompressFormat.JPEG.name());

                startActivityForResult(newIntent, ACTION_REQUEST_FEATHER);
                
            }});
    }

    public void onAddPhotoClick(View v) {
        Intent resultIntent = new Intent();

        if (isPhoto) {
            // The cover flag exists only for photos; videos carry just the dash id, source and
            // description.
            DashItemPhoto dashItemPhoto = new DashItemPhoto(mDashId, mPhotoUri,
                    mEditDescription.getText().toString(),
                    mCheckIsCover.isChecked());
            resultIntent.putExtra("com.velvidor.android.DASH_ITEM", dashItemPhoto);
        } else {
            DashItemVideo dashItemVideo = new DashItemVideo(mDashId,
                    mVideoUri, mEditDescription.getText().toString());

            resultIntent.putExtra("com.velvidor.android.DASH_ITEM", dashItemVideo);
        }

        setResult(RESULT_OK, resultIntent);
        finish();
    }

}
