/*
 * Hosts the search screen: an action bar with a People tab whose list fragment is shown, and a
 * collapsible search view that sends the submitted query to whichever fragment is current.
 * mCurrentFragment and mQuery are shared by the search view callbacks, the tab listener and the
 * request callbacks, so switching tabs or finishing a follow or unfollow request reruns the last
 * submitted query. Following takes two requests: followPerson first asks for the signed-in user,
 * and onRequestSuccess then uses the returned persona id to send the follow. Unfollowing goes out
 * at once with the link id.
 */
package com.velvidor.android.ui.search;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.inputmethod.InputMethodManager;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.SearchView;
import com.velvidor.android.R;
import com.velvidor.android.api.DashesApiHelper;
import com.velvidor.android.api.RequestTokens;
import com.velvidor.android.api.UsersApiHelper;
import com.drarivio.android.api.Response;
import com.drarivio.android.api.ResponseReceiver;

public class SearchActivity extends SherlockFragmentActivity implements ResponseReceiver {
	private String TAG = "Search Activity";
	private SearchListFragment mCurrentFragment;
	SearchTabListener mTabListener;
	private String mQuery;
	private int mPosition = -1;
	/**
	 * Persona id waiting to be followed once the signed-in user's own id arrives in the get-me
	 * reply; 0 is read as nothing pending.
	 */
	private int mFollowingPersonaId;
	@Override
	 protected void onCreate(Bundle arg0) {
		super.onCreate(arg0);
		mTabListener = new SearchTabListener();
		final ActionBar bar = getSupportActionBar();
		bar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		bar.setHomeButtonEnabled(true);
		bar.setDisplayHomeAsUpEnabled(true);
		ActionBar.Tab peopleTab = bar.newTab();
		peopleTab.setText(R.string.people);
		peopleTab.setTabListener(mTabListener);
		// Adding the first tab selects it, which runs onTabSelected and sets mCurrentFragment
		// before the search view can be used.
		bar.addTab(peopleTab);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The search view is built on the action bar's themed context so it takes the bar's
		// styling.
		final SearchView searchView = new SearchView(getSupportActionBar().getThemedContext());
		String searchHint = "Search by Name";

		searchView.setQueryHint(searchHint);
		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			@Override
			public boolean onQueryTextSubmit(String query) {
				// On submit the keyboard is hidden and the query goes to the current fragment. The
				// query is kept in mQuery so that a tab switch or a follow change can rerun it.
				InputMethodManager imm = (InputMethodManager) getSystemService(
					    Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
				mCurrentFragment.sendSearch(query);
				searchView.clearFocus();
				mQuery = query;
				return true;
			}

			@Override
			public boolean onQueryTextChange(String newText) {
				// Any edit to the text clears the shown results and forgets the submitted query,
				// so nothing reruns until the next submit. Returning false leaves the search
				// view's own handling in place.
				mCurrentFragment.clearResults();
				mQuery = null;
				return false;
			}
		});
		menu.add("Search")
		.setIcon(R.drawable.abs__ic_search)
		.setActionView(searchView)
		.setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW|MenuItem.SHOW_AS_ACTION_IF_ROOM);
		return true;
	}
	
	public void sendSearch(String query) {

	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	    // The home button is enabled as up in onCreate, and pressing it closes this screen.
	    case android.R.id.home:
	        finish();
	        return true;
	    default:
	        return super.onOptionsItemSelected(item);
	    }
	}
	
	/**
	 * Creates each tab's fragment on its first selection and reuses that instance afterwards.
	 */
	private class SearchTabListener implements ActionBar.TabListener {
		private PeopleSearchListFragment mPeopleSearchListFragment;
		private DashSearchListFragment mDashSearchListFragment;

		@Override
		public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
			// Position 0 is the people list; any other position gets the dash list.
			if (tab.getPosition() == 0) {
				if (mPeopleSearchListFragment == null) {
					mPeopleSearchListFragment = new PeopleSearchListFragment(SearchActivity.this);
				}
				mCurrentFragment = mPeopleSearchListFragment;
				ft.replace(android.R.id.content, mPeopleSearchListFragment);
			} else {
				if (mDashSearchListFragment == null) {
					mDashSearchListFragment = new DashSearchListFragment(SearchActivity.this);
				}
				mCurrentFragment = mDashSearchListFragment;
				ft.replace(android.R.id.content, mDashSearchListFragment);
			}
			// A query submitted earlier is sent again to the newly shown fragment, so the tab
			// opens with matching results.
			if (mQuery != null)
				mCurrentFragment.sendSearch(mQuery);
		}

		@Override
		public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
		}

		@Override
		public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
		}
	}
  
	/**
	 * When the person is already followed, the unfollow uses the given link id directly. Otherwise
	 * the persona id is saved and the signed-in user is fetched first, because the follow request
	 * takes the caller's own persona id alongside the target's.
	 */
	public void followPerson(int position, boolean followingPerson, int followedByMeLinkId, int personaId) {
		mPosition = position;
		if (followingPerson) {
			DashesApiHelper dashesApiHelper = new DashesApiHelper(SearchActivity.this, this);
			dashesApiHelper.unfollowPerson(followedByMeLinkId);
		}
		else {
			mFollowingPersonaId = personaId;
			UsersApiHelper usersApiHelper = new UsersApiHelper(this, this);
			usersApiHelper.getMe();
		}
	}

	@Override
	public void onRequestSuccess(int token, Response response) {
		switch (token) {
		// Both follow and unfollow success rerun the last submitted query, so the list is rebuilt
		// from a new reply. With no submitted query, nothing reloads.
		case RequestTokens.REQUEST_FOLLOW_PERSON:
		case RequestTokens.REQUEST_UNFOLLOW_PERSON:
			if (mQuery != null)
				mCurrentFragment.sendSearch(mQuery);
			break;
		case RequestTokens.REQUEST_GET_ME:
			// A get-me reply leads to a follow only when followPerson stored a persona id. The
			// caller's own id is read from the result bundle.
			if (mFollowingPersonaId != 0) {
				int myPersonaId = response.getResults().getInt("com.velvidor.android.PERSONA_ID");
				DashesApiHelper dashesApiHelper = new DashesApiHelper(SearchActivity.this, this);
				dashesApiHelper.followPerson(mFollowingPersonaId, myPersonaId);
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void onRequestError(int token, Exception e) {
		// Failures are only logged, and the list and any pending follow id stay as they were.
		Log.e(TAG, e.toString());
	}


}
