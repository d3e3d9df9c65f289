package com.google.android.ytremote.common.io;

import android.util.Log;

import com.google.android.ytremote.util.Nullable;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;

import java.io.IOException;

/**
 * Helpers for Apache HTTP client responses.
 */
public class Http {
  private static final String LOG_TAG = Http.class.getCanonicalName();

  private Http() {
  }

  /**
   * Consumes what is left of the response body, so the connection goes back to the pool. Does
   * nothing for a null response or one without a body.
   */
  public static void releaseResponse(@Nullable HttpResponse response) {
    if (response == null) {
      return;
    }
    HttpEntity entity = response.getEntity();
    if (entity != null) {
      try {
        entity.consumeContent();
      } catch (IOException e) {
        Log.w(LOG_TAG, "Error releasing the response", e);
      }
    }
  }
}
