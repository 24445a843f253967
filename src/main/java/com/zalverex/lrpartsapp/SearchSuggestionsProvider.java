/*
 * Registers a recent-search suggestions store under AUTHORITY, recording each submitted query so
 * the search box can offer earlier queries again while typing.
 */
package com.zalverex.lrpartsapp;

import android.content.SearchRecentSuggestionsProvider;

// Need to create search suggestions provider by subclassing SearchRecentSuggestionsProvider,
// for showing search suggestions as typing.
public class SearchSuggestionsProvider extends SearchRecentSuggestionsProvider {
	public final static String AUTHORITY = "com.zalverex.lrpartsapp.SearchSuggestionsProvider";
	public final static int MODE = DATABASE_MODE_QUERIES;
	
	public SearchSuggestionsProvider()
	{
		super();
		setupSuggestions(AUTHORITY, MODE);
	}
}
