/*
 * Lets the search screen query or clear whichever tab's list shows.
 */
package com.velvidor.android.ui.search;

public interface SearchListFragment {
	public void sendSearch(String query);
	public void clearResults();
}
