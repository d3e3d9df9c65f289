/*
 * Fetches one user's micro-blog feed from UrlBuilder.twitterFeed over the shared thread-safe HTTP
 * client and turns each JSON result into a Tweet with author, avatar URI, text and creation date.
 * A non-200 status gives null after a warning. Any exception while sending, reading the JSON or
 * parsing a date is logged and also gives null, so callers must treat null as failure, not as an
 * empty feed. The finally block hands the response to Http.releaseResponse on every path,
 * including after the early return.
 */
package com.google.android.ytremote.backend.station;

import android.net.Uri;
import android.util.Log;

import com.google.android.ytremote.backend.logic.TwitterService;
import com.google.android.ytremote.common.io.Http;
import com.google.android.ytremote.common.net.HttpUtil;
import com.google.android.ytremote.model.Tweet;
import com.google.android.ytremote.model.Username;
import com.google.android.ytremote.util.Stream;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.json.JSONArray;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * TwitterService over the micro-blog search JSON: {"results":[{from_user, profile_image_url, text,
 * created_at}]}. Failures are logged and give null.
 */
public class JsonTwitterService implements TwitterService {

  private static final String LOG_TAG = JsonTwitterService.class.getCanonicalName();

  @Override
  public List<Tweet> loadTweets(Username twitterHandler) {
    Uri url = UrlBuilder.twitterFeed(twitterHandler);
    // Declared outside the try so the finally block can release it; it stays null if execute
    // throws.
    HttpResponse response = null;
    try {
      response = HttpUtil.getThreadSafeClient().execute(new HttpGet(url.toString()));
      int statusCode = response.getStatusLine().getStatusCode();
      if (statusCode != HttpStatus.SC_OK) {
        Log.w(LOG_TAG, "GET " + url + " failed. Response code is: " + statusCode);
        return null;
      }
      JSONArray results = new JSONObject(Stream.streamToString(response.getEntity().getContent()))
          .getJSONArray("results");
      // created_at looks like "Tue, 29 Nov 2011 09:12:00 +0000".
      SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);
      List<Tweet> tweets = new ArrayList<Tweet>(results.length());
      // One result missing from_user, profile_image_url, text or created_at makes getString throw,
      // and the catch below then drops the whole feed rather than skipping that entry.
      for (int i = 0; i < results.length(); i++) {
        JSONObject tweet = results.getJSONObject(i);
        tweets.add(new Tweet(new Username(tweet.getString("from_user")),
            Uri.parse(tweet.getString("profile_image_url")), tweet.getString("text"),
            format.parse(tweet.getString("created_at"))));
      }
      // Returned in the order of the "results" array.
      return tweets;
    } catch (Exception e) {
      Log.e(LOG_TAG, "Error loading tweets of " + twitterHandler, e);
      return null;
    } finally {
      Http.releaseResponse(response);
    }
  }
}
