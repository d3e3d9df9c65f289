package com.google.android.ytremote.suggest;

import android.content.SearchRecentSuggestionsProvider;

/**
 * Provides the recent search queries as suggestions to the search box.
 */
public class SuggestionProvider extends SearchRecentSuggestionsProvider {

  public static final String AUTHORITY = "com.google.android.ytremote.suggest.SuggestionProvider";

  public static final int MODE = DATABASE_MODE_QUERIES;

  public SuggestionProvider() {
    setupSuggestions(AUTHORITY, MODE);
  }
}
