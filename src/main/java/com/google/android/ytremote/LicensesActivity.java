/*
 * Reads the raw licences resource into one string and shows it in a WebView as plain text. If
 * reading fails, the error is logged and the page is blank.
 */
package com.google.android.ytremote;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebView;

import com.google.android.ytremote.common.io.Streams;

import java.io.IOException;
import java.io.InputStream;

/**
 * Shows the licences of the open source software in this app, as plain text.
 */
public class LicensesActivity extends Activity {

  private static final String LOG_TAG = LicensesActivity.class.getCanonicalName();

  public static Intent createIntent(Context context) {
    return new Intent(context, LicensesActivity.class);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.licenses_activity);
    WebView webView = (WebView) findViewById(R.id.licenses_webview);
    // A null base URL and the text/plain type make the WebView show the text as it is, without
    // treating it as HTML.
    webView.loadDataWithBaseURL(null, readLicenses(), "text/plain", "utf-8", null);
  }

  private String readLicenses() {
    InputStream in = getResources().openRawResource(R.raw.licenses);
    try {
      return Streams.streamToString(in);
    } catch (IOException e) {
      Log.e(LOG_TAG, "Error reading the licences", e);
      return "";
    } finally {
      // Runs whether or not reading succeeded, so the resource stream is closed on both paths.
      try {
        in.close();
      } catch (IOException e) {
        // Nothing left to read.
      }
    }
  }
}
