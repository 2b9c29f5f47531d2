/*
 * Collects a group name and asks ContactsAPIUtils to create the group in the background, with this
 * activity as the listener for the outcome. A non-empty reply in addedGroup ends the activity with
 * RESULT_OK, which the group selection list uses to reload. An empty name or an empty reply shows
 * a message and keeps the screen open for another try.
 */
package com.velvidor.android.ui.contacts;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import com.actionbarsherlock.app.SherlockActivity;
import com.velvidor.android.R;
import com.velvidor.android.util.CommonUtils;
import com.velvidor.android.util.ContactsAPIUtils;

public class AddGroupActivity extends SherlockActivity implements ContactsAPIUtils.AddContactGroupListener
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
        super.onCreate(savedInstanceState);
        getSupportActionBar().hide();      
        
        setContentView(R.layout.fragment_new_group);
        
        final EditText editGroupName = (EditText) findViewById(R.id.new_group_name);
        
        Button buttonGroupCreate = (Button) findViewById(R.id.button_group_create);
        buttonGroupCreate.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v)
			{
				hideKeyboard(editGroupName);
				String newGroupName = editGroupName.getText().toString();
				// TextUtils.isEmpty treats both null and an empty string as empty, so no request
				// goes out without a name.
				if (!TextUtils.isEmpty(newGroupName))
				{
					ContactsAPIUtils api = new ContactsAPIUtils();
			    	api.AddContactGroupAsyncTask(AddGroupActivity.this, AddGroupActivity.this, newGroupName).execute();
				}
				else
				{
					CommonUtils.displayMessage(R.string.text_no_group_name, AddGroupActivity.this);
				}
			}
		});
	}
	
	private void hideKeyboard(EditText textHideThis) 
	{
		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(textHideThis.getWindowToken(), 0);
	}

	@Override
	public void addedGroup(String result) 
	{
		// A null or empty reply counts as failure and the screen stays open. The result Intent
		// carries no extras, so only the RESULT_OK code tells the caller a group was created.
		if (!TextUtils.isEmpty(result))
		{
			Intent output = new Intent();
			setResult(RESULT_OK, output);
			finish();
		}
		else
		{
			CommonUtils.displayMessage(R.string.text_group_not_added, AddGroupActivity.this);
		}
		
	}
}
