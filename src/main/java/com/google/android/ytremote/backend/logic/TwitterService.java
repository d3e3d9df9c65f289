package com.google.android.ytremote.backend.logic;

import com.google.android.ytremote.model.Tweet;
import com.google.android.ytremote.model.Username;

import java.util.List;

/**
 * Twitter service interface.
 */
public interface TwitterService {
  
  /**
   * @param twitterHandler The users Twitter handler.
   * @return A list of user tweets (subject to modification to save battery).
   */
  List<Tweet> loadTweets(Username twitterHandler);

}
