/*
 * Shows a dialog that offers camera or gallery for adding a photo and reports the choice to its
 * host activity as one of two method constants. The host must implement OnAddMethodSelectListener,
 * because onAttach casts the activity to it and throws otherwise. Each choice button closes the
 * dialog and then calls the listener; Cancel closes it without any callback.
 */
package com.velvidor.android.ui.dashitems;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.velvidor.android.R;

public class AddDashPhotoDialogFragment extends DialogFragment {

    /**
     * Method codes passed to onAddPhotoMethodSelected.
     */
    public static final int ADD_DASH_PHOTO_METHOD_CAMERA = 0;
    public static final int ADD_DASH_PHOTO_METHOD_GALLERY = 1;
    public static final String TAG = AddDashPhotoDialogFragment.class.getName();

    public interface OnAddMethodSelectListener {
        void onAddPhotoMethodSelected(int method);
    }

    private OnAddMethodSelectListener mChooseAddMethodListener;

    private Button mButtonCamera, mButtonGallery;

    /**
     * Fragments need a public no-argument constructor so the framework can recreate them.
     */
    public AddDashPhotoDialogFragment(){}
    
    public AddDashPhotoDialogFragment(OnAddMethodSelectListener listener){
        
    }
    
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The listener here is taken from the host activity.
            mChooseAddMethodListener = (OnAddMethodSelectListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnArticleSelectedListener");
        }
    }

    static AddDashPhotoDialogFragment newInstance() {
        return new AddDashPhotoDialogFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // STYLE_NORMAL with theme 0 uses the default theme for that style.
        setStyle(STYLE_NORMAL, 0);
    }

    /**
     * Cancel just closes the dialog, so the listener never hears about it.
     */
    private DialogInterface.OnClickListener onCancelClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.cancel();
        }
    };

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View v = inflater.inflate(R.layout.fragment_dialog_add_photo, null);
        RelativeLayout.LayoutParams buttonParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

        buttonParams.addRule(RelativeLayout.CENTER_HORIZONTAL);

        mButtonCamera = (Button) v.findViewById(R.id.button_camera);
        mButtonGallery = (Button) v.findViewById(R.id.button_gallery);

        mButtonCamera.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The dialog is closed before the host is told, so it is already gone when the
                // host reacts.
                dismiss();
                mChooseAddMethodListener
                        .onAddPhotoMethodSelected(ADD_DASH_PHOTO_METHOD_CAMERA);
            }
        });

        mButtonGallery.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dismiss();
                mChooseAddMethodListener
                        .onAddPhotoMethodSelected(ADD_DASH_PHOTO_METHOD_GALLERY);
            }
        });

        
        // Not cancelable, so back or an outside touch does not close it; only Cancel or one of the
        // two buttons does. The fragment's own flag is set too, as it overrides the dialog's.
        setCancelable(false);
        return new AlertDialog.Builder(getActivity())
                .setTitle(getString(R.string.text_add_photo))
                .setView(v)
                .setCancelable(false)
                .setNegativeButton(android.R.string.cancel,
                        onCancelClickListener)
                .create();
        
    }

}
