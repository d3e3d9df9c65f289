package com.google.android.ytremote.suggest;

import android.content.Context;
import android.provider.SearchRecentSuggestions;

/**
 * The search history that {@link SuggestionProvider} suggests queries from.
 */
public class HistoryDb {

  private final SearchRecentSuggestions suggestions;

  public HistoryDb(Context context) {
    suggestions = new SearchRecentSuggestions(context, SuggestionProvider.AUTHORITY,
        SuggestionProvider.MODE);
  }

  /**
   * Removes every saved query.
   */
  public void clearHistory() {
    suggestions.clearHistory();
  }
}
