/*
 * Reads the boolean "take_new" intent extra into mTakeNew before calling the superclass onCreate,
 * and sets no layout of its own.
 */
package com.velvidor.android.ui.dashitems;

import android.os.Bundle;

import com.actionbarsherlock.app.SherlockActivity;

public class AddVideoActivity extends SherlockActivity { 
    
    boolean mTakeNew;
    
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Bundle b = this.getIntent().getExtras();
        mTakeNew = b.getBoolean("take_new");
        super.onCreate(savedInstanceState);
    }
}
