/*
 * Collects a piece of text and returns it to the caller as a DashItemText for the given dash id.
 * Add returns the item under DASH_ITEM with RESULT_OK, and Up returns RESULT_CANCELED.
 */
package com.velvidor.android.ui.dashitems;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.velvidor.android.R;
import com.velvidor.android.model.DashItemText;

public class AddTextActivity extends SherlockFragmentActivity {

    private EditText mEditText;
    private int mDashId;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_text);
    
        // Extras are required. The id can be -1 when the caller is still creating a new dash.
        mDashId = getIntent().getExtras().getInt("com.velvidor.android.DASH_ID");
        mEditText = (EditText) findViewById(R.id.edit_text);
        
        // Show the Up button in the action bar.
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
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
    
    /**
     * The keyboard is hidden using the focused view's window token, so some view must hold focus
     * when this runs.
     */
    public void onAddTextClick(View v){
        InputMethodManager inputManager = (InputMethodManager)
                getSystemService(Context.INPUT_METHOD_SERVICE); 

        inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
                InputMethodManager.HIDE_NOT_ALWAYS);
        
        // The text is not checked, so an empty string is returned as an item like any other.
        DashItemText dashItemText = new DashItemText(mDashId,
                mEditText.getText().toString());
        Intent resultIntent = new Intent();
        resultIntent.putExtra("com.velvidor.android.DASH_ITEM", dashItemText);
        
        setResult(RESULT_OK, resultIntent);
        finish();
    }

}
