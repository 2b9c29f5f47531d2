/*
 * Lets the user either create a new dash or add a photo, video or text item to an existing one; a
 * dash id in the launching intent selects add mode, and its absence selects create mode. Item
 * screens return a DashItem to onActivityResult, which starts a chain of DashesApiHelper requests
 * whose replies arrive in onRequestSuccess, keyed by request token. In order, the chain may create
 * the dash, then add the item, then fetch the item, then fetch the dash, and finally return the
 * dash id and name to the caller. mDashId and mDashItemToAdd carry state between these callbacks,
 * and an error on any request cancels the screen.
 */
package com.velvidor.android.ui.dashitems;

import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.velvidor.android.R;
import com.velvidor.android.api.DashesApiHelper;
import com.velvidor.android.api.ImageSelectionHelper;
import com.velvidor.android.api.RequestTokens;
import com.velvidor.android.api.VideoSelectionHelper;
import com.velvidor.android.model.DashItem;
import com.velvidor.android.ui.contributors.AddContributorActivity;
import com.velvidor.android.ui.widget.LoadingDialog;
import com.velvidor.android.util.DashesAPIUtils;
import com.drarivio.android.api.Response;
import com.drarivio.android.api.ResponseReceiver;

public class AddDashActivity extends SherlockFragmentActivity implements
        AddDashPhotoDialogFragment.OnAddMethodSelectListener, ResponseReceiver,
        ImageSelectionHelper.ImageSelectionListener, VideoSelectionHelper.VideoSelectionListener {

    private final static String TAG = "AddDashActivity";

    /**
     * Request codes given to startActivityForResult and matched in onActivityResult. Codes 100/101
     * go to the image selection helper and 200/201 to the video selection helper.
     */
    private final int REQ_CODE_PICK_IMAGE = 1;
    private final int REQ_CODE_ADD_DASH_ITEM = 2;
    private final int REQ_CODE_SELECT_IMAGE = 100;
    private final int REQ_CODE_CAMERA = 101;
    private final int REQ_CODE_SELECT_VIDEO = 200;
    private final int REQ_CODE_VIDEO_CAMERA = 201;

    /**
     * Participation code for the dash owner. An owner skips the privacy-flag checks in initViews.
     */
    private final String OWNER_PARTICIPATION = "O";
    private String mMyParticipation;

    private boolean membersCanAddMembers;
    private boolean membersCanShareContent;
    /**
     * -1 means there is no dash yet, which is create mode. After REQUEST_ADD_DASH succeeds it
     * holds the server's id, and its current value is passed to every child screen.
     */
    private int mDashId = -1;
    private int mPrivacyFlags;

    /**
     * Item returned by a photo, video or text screen. It is held here so it can be sent once a new
     * dash has an id.
     */
    private DashItem mDashItemToAdd;

    private Button mButtonPhotos;
    private Button mButtonVideos;
    private Button mButtonContributors;
    private Button mButtonText;
    private Button mButtonCreate;
    private TextView mTextTopLabel;
    private TextView mTextWhatToAdd;
    private EditText mEditDashName;
    private ToggleButton mButtonCanAdd;
    private ToggleButton mButtonCanShare;
    private TextView mPrivacyInfo;
    private ImageView mImagePadlock;
    private Dialog mDialog;

    /**
     * Set once in onCreate from mDashId. It decides the layout, which views are wired up, and
     * whether the name field controls the Create button.
     */
    boolean isNewDash;
    private ImageSelectionHelper mImageSelectionHelper;
    private VideoSelectionHelper mVideoSelectionHelper;

    /**
     * Keys into API response results; only DASH_NAME is read in this class.
     */
    private interface Tags {
        String DASH_NAME = "name";
        String PRIVACY_FLAGS = "privacyFlags";
        String MY_PARTICIPATION = "myDashParticipation";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without extras the defaults stay in place: dash id -1 (create mode), flags 0 and a null
        // participation.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            mDashId = extras.getInt("com.velvidor.android.DASH_ID", -1);
            mPrivacyFlags = extras.getInt("com.velvidor.android.PRIVACY_FLAGS");
            mMyParticipation = extras.getString("com.velvidor.android.MY_PARTICIPATION");
        }

        isNewDash = mDashId < 0;

        if (!isNewDash) {
            // Add dash item
            setContentView(R.layout.activity_add_dash);
        } else {
            // Create new dash
            setContentView(R.layout.activity_add_dash_new);
        }

        // Steps run in this order because initViews needs the layout chosen above, and
        // configScreenLayout uses the fields initViews fills.
        setTitleBarLogo();

        initViews();

        // Shown while API requests run; onDestroy dismisses it.
        mDialog = new LoadingDialog(this, R.string.text_loading);

        configScreenLayout();

        // This activity implements both selection listener interfaces, and onActivityResult
        // forwards picker results to these helpers.
        mImageSelectionHelper = new ImageSelectionHelper(this, this);
        mVideoSelectionHelper = new VideoSelectionHelper(this, this);
    }

    private void setTitleBarLogo() {
        getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        getSupportActionBar().setCustomView(R.layout.dash_logo_titlebar);
    }

    private void initViews() {
        mButtonPhotos = (Button) findViewById(R.id.button_photos);
        mButtonVideos = (Button) findViewById(R.id.button_videos);
        mButtonText = (Button) findViewById(R.id.button_text);
        mButtonContributors = (Button) findViewById(R.id.button_contributors);
        mButtonCreate = (Button) findViewById(R.id.button_create);
        mTextTopLabel = (TextView) findViewById(R.id.text_header);
        mTextWhatToAdd = (TextView) findViewById(R.id.text_what_to_add);
        mEditDashName = (EditText) findViewById(R.id.edit_dash_name);

        // The watcher is attached in both modes, so edit_dash_name has to exist in both layouts.
        mEditDashName.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                    int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                    int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // In create mode, Create is enabled only while the name is non-empty. Typing "a"
                // enables it and deleting it disables it again. In add mode the watcher does
                // nothing.
                if (isNewDash) {
                    if (!TextUtils.isEmpty(s.toString())) {
                        mButtonCreate.setEnabled(true);
                    } else {
                        mButtonCreate.setEnabled(false);
                    }
                }
            }
        });

        // The toggles and padlock are looked up only in create mode; the add layout is not
        // expected to contain them.
        if (isNewDash) {

            mImagePadlock = (ImageView) findViewById(R.id.img_padlock);

            mButtonCanAdd = (ToggleButton) findViewById(R.id.toggle_can_add);
            mButtonCanAdd.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The padlock shows unlocked if either member permission is on, and locked
                    // only when both are off. For example, can-add off and can-share on gives the
                    // unlock image.
                    membersCanAddMembers = mButtonCanAdd.isChecked();

                    if (mButtonCanAdd.isChecked()
                            || mButtonCanShare.isChecked()) {
                        mImagePadlock.setImageResource(R.drawable.img_unlock);
                    } else {
                        mImagePadlock.setImageResource(R.drawable.img_lock);
                    }
                }
            });

            mButtonCanShare = (ToggleButton) findViewById(R.id.toggle_can_share);
            mButtonCanShare.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    membersCanShareContent = mButtonCanShare.isChecked();

                    if (mButtonCanAdd.isChecked()
                            || mButtonCanShare.isChecked()) {
                        mImagePadlock.setImageResource(R.drawable.img_unlock);
                    } else {
                        mImagePadlock.setImageResource(R.drawable.img_lock);
                    }
                }
            });

        } else {

            // A non-owner loses the Contributors button unless the dash's privacy flags let
            // members add members.
            if (!OWNER_PARTICIPATION.equals(mMyParticipation)
                    && !DashesAPIUtils.membersCanAddMembers(mPrivacyFlags))
                mButtonContributors.setEnabled(false);

            // If the flags do not let members add content, a non-owner gets all four item buttons
            // disabled with their listeners cleared. This also covers Contributors, whatever the
            // check above decided.
            if (!OWNER_PARTICIPATION.equals(mMyParticipation)
                    && !DashesAPIUtils.membersCanAddContent(mPrivacyFlags))
                disableAllButtons(true);
        }
    }

    @Override
    protected void onDestroy() {
        // The loading dialog is dismissed before the activity goes, so its window is not left
        // attached.
        mDialog.dismiss();
        super.onDestroy();
    }

    /**
     * true disables the four item buttons and false enables them; either way their click listeners
     * are cleared.
     */
    private void disableAllButtons(boolean disableButtons) {
        mButtonPhotos.setEnabled(!disableButtons);
        mButtonVideos.setEnabled(!disableButtons);
        mButtonContributors.setEnabled(!disableButtons);
        mButtonText.setEnabled(!disableButtons);

        mButtonPhotos.setOnClickListener(null);
        mButtonVideos.setOnClickListener(null);
        mButtonContributors.setOnClickListener(null);
        mButtonText.setOnClickListener(null);

    }

    /**
     * Add mode hides the name field and leaves the item buttons as initViews set them; create mode
     * shows the name field.
     */
    private void configScreenLayout() {
        if (!isNewDash) {

            mTextWhatToAdd.setVisibility(View.GONE);
            mTextTopLabel.setText(getString(R.string.text_add_something));
            mEditDashName.setVisibility(View.GONE);
        } else {

            mTextTopLabel.setText(getString(R.string.text_create_new_dash));
            mEditDashName.setVisibility(View.VISIBLE);
        }
    }

    public void onPhotosClick(View v) {
       // Hands off to the image helper. The picked image comes back through onImageSelected.
       mImageSelectionHelper.startImageSelection(R.string.text_add_photo);
    }

    public void onVideosClick(View v) {
        mVideoSelectionHelper.startVideoSelection(R.string.text_add_video);
    }

    /**
     * Started without a result, so contributors stay outside the request chain.
     */
    public void onContributorsClick(View v) {
        Intent intent = new Intent(this, AddContributorActivity.class);
        intent.putExtra("com.velvidor.android.DASH_ID", mDashId);
        startActivity(intent);
    }

    public void onTextClick(View v) {
        // The text screen returns its item under REQ_CODE_ADD_DASH_ITEM, the same path used for
        // photos and videos.
        Intent intent = new Intent(this, AddTextActivity.class);
        intent.putExtra("com.velvidor.android.DASH_ID", mDashId);
        startActivityForResult(intent, REQ_CODE_ADD_DASH_ITEM);
    }

    /**
     * Only changes the enabled state; click listeners are left as they are.
     */
    private void setButtonsEnable(boolean enabled) {
        mButtonPhotos.setEnabled(enabled);
        mButtonVideos.setEnabled(enabled);
        mButtonText.setEnabled(enabled);
        mButtonContributors.setEnabled(enabled);
    }

    public void onCreateNewClick(View v) {
        // Creates the dash from the typed name, an empty second argument and the two member
        // toggles. If no item has been returned yet, mDashItemToAdd is null and onRequestSuccess
        // goes straight to getDash.
        new DashesApiHelper(this, this)
                .addDash(mEditDashName.getText().toString(), "",
                        membersCanShareContent, membersCanAddMembers);

        mDialog.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
            Intent resultIntent) {
        super.onActivityResult(requestCode, resultCode, resultIntent);

        // Cancelled results are ignored for every code. The finish() in the add-item branch
        // therefore runs only for result codes other than RESULT_OK and RESULT_CANCELED, such as
        // RESULT_FIRST_USER.
        if (resultCode != RESULT_CANCELED) {
            switch (requestCode) {
            // From gallery.
            case REQ_CODE_PICK_IMAGE:
                if (resultCode == RESULT_OK) {
                    // Turns the returned content Uri into a file path by reading the MediaStore
                    // DATA column of its first row.
                    Uri selectedImage = resultIntent.getData();
                    String[] filePathColumn = { MediaStore.Images.Media.DATA };

                    Cursor cursor = getContentResolver().query(selectedImage,
                            filePathColumn, null, null, null);
                    cursor.moveToFirst();

                    int columnIndex = cursor
                            .getColumnIndex(filePathColumn[0]);
                    String filePath = cursor.getString(columnIndex);
                    cursor.close();

                    startActivityAddPhoto(filePath);
                }
                break;
            // returned from add photo item.
            case REQ_CODE_ADD_DASH_ITEM:
                if (resultCode == RESULT_OK) {
                    // The loading dialog covers the requests that follow; the check keeps it from
                    // being shown twice.
                    if (!mDialog.isShowing())
                        mDialog.show();

                    // A DashItemPhoto, DashItemVideo or DashItemText, returned by AddPhotoActivity
                    // or AddTextActivity.
                    mDashItemToAdd = resultIntent.getExtras().getParcelable(
                            "com.velvidor.android.DASH_ITEM");

                    Log.v(TAG, String.valueOf(mDashId));

                    // If there is no dash id then we need to first create a new
                    // dash.
                    if (mDashId < 0) {
                        // The dash is created with the member toggles as they are set.
                        new DashesApiHelper(this, this).addDash(mEditDashName
                                .getText().toString(), "", membersCanShareContent, membersCanAddMembers);
                    } else {
                        // If we got here then the dash is already existing then
                        // we need to add item to this dash.
                        new DashesApiHelper(this, this)
                                .addDashItem(mDashItemToAdd);
                    }
                } else {
                    finish();
                }

                break;
            case REQ_CODE_SELECT_IMAGE:
            case REQ_CODE_CAMERA:
                // Picker results reach the helpers only when they succeed.
                if (resultCode == RESULT_OK) {
                    mImageSelectionHelper.onActivityResult(requestCode, resultCode,
                            resultIntent);
                }
                break;
            case REQ_CODE_SELECT_VIDEO:
            case REQ_CODE_VIDEO_CAMERA:
                if (resultCode == RESULT_OK) {
                    mVideoSelectionHelper.onActivityResult(requestCode, resultCode,
                            resultIntent);
                }
                break;
            }
        }
    }

    @Override
    public void onRequestSuccess(int token, Response response) {
        switch (token) {
        // If succeeded with new dash creation then send request to add item to
        // the newly created dash.
        case RequestTokens.REQUEST_ADD_DASH:
            mDashId = response.getResults().getInt(
                    "com.velvidor.android.DASH_ID");
            if (mDashItemToAdd != null) {
                // The item was built while mDashId was still -1, so it gets the new id before it
                // is sent.
                mDashItemToAdd.setDashId(mDashId);
                new DashesApiHelper(this, this).addDashItem(mDashItemToAdd);
            } else {
                new DashesApiHelper(this, this).getDash(mDashId);
            }
            break;
        case RequestTokens.REQUEST_ADD_DASH_ITEM:
            int dashItemId = response.getResults().getInt(
                    "com.velvidor.android.DASH_ITEM_ID");
            // The returned item id is used only to fetch that item; the chain then moves on to
            // fetching the dash.
            new DashesApiHelper(this, this).getDashItem(dashItemId);
            break;
        case RequestTokens.REQUEST_GET_DASH_ITEM:
            new DashesApiHelper(this, this).getDash(mDashId);
            break;
        case RequestTokens.REQUEST_GET_DASH:
            if (mDialog.isShowing())
                mDialog.hide();

            // The caller gets RESULT_OK with the dash id and the name read from the fetched dash.
            Intent intent = new Intent();
            intent.putExtra("com.velvidor.android.DASH_ID", mDashId);
            intent.putExtra("com.velvidor.android.DASH_NAME",
                    response.getResults().getString(Tags.DASH_NAME));
            setResult(RESULT_OK, intent);
            finish();
            break;
        }

    }

    @Override
    public void onRequestError(int token, Exception e) {
        // Any failed request, whatever its token, cancels and closes the screen; onDestroy
        // dismisses the loading dialog.
        setResult(RESULT_CANCELED);
        finish();

    }

    @Override
    public void onImageSelected(Uri imageUri) {
        // The Uri string goes into the same extra that gallery file paths use.
        startActivityAddPhoto(imageUri.toString());
    }

    private void startActivityAddPhoto(String filePath) {
        Intent intent = new Intent(this, AddPhotoActivity.class);
        intent.putExtra("com.velvidor.android.USER_PHOTO_URI", filePath);
        intent.putExtra("com.velvidor.android.IS_PHOTO", true);
        intent.putExtra("com.velvidor.android.DASH_ID", mDashId);
        // Photos, videos and text all come back under REQ_CODE_ADD_DASH_ITEM.
        startActivityForResult(intent, REQ_CODE_ADD_DASH_ITEM);
    }

    @Override
    public void onAddPhotoMethodSelected(int method) {
    }

    @Override
    public void onVideoSelected(Uri videoUri) {
        Intent intent = new Intent(this, AddPhotoActivity.class);
        // Only the Uri's path component is sent, and AddPhotoActivity builds the video thumbnail
        // from it.
        intent.putExtra("com.velvidor.android.VIDEO_URL", videoUri.getPath().toString());
        intent.putExtra("com.velvidor.android.IS_PHOTO", false);
        intent.putExtra("com.velvidor.android.DASH_ID", mDashId);
        startActivityForResult(intent, REQ_CODE_ADD_DASH_ITEM);
    }

}
