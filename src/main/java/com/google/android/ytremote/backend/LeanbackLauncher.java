/*
 * Starts an app on a TV screen by posting the screen id as a form to the screen's launch URL in a
 * background task. The HTTP status is then turned into a launcher result for the callback, and
 * stopping is not supported.
 */
package com.google.android.ytremote.backend;

import android.util.Log;

import com.google.android.ytremote.backend.logic.LauncherService;
import com.google.android.ytremote.backend.util.RcAsyncTask;
import com.google.android.ytremote.model.ScreenInfo;
import com.google.android.ytremote.presentationdevice.dlna.DlnaDevice;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class LeanbackLauncher implements LauncherService {

  private static final String LOG_TAG = DlnaDevice.class.getCanonicalName();

  @Override
  public void asyncStart(final ScreenInfo screen,
      final OnLauncherStartResult callback) {
    new RcAsyncTask<Void, Void, Integer>("Launching leanback") {

      @Override
      protected Integer doInBackground(Void... params) {
        // A new client is made for each launch, and its connection manager is shut down in the
        // finally block whether the request succeeded or failed, so no connections outlive the
        // task.
        DefaultHttpClient client = new DefaultHttpClient();
        List<NameValuePair> postParams = new ArrayList<NameValuePair>();
        postParams.add(new BasicNameValuePair("screenId", screen.getScreenId().toString()));
        int responseCode;
        HttpPost httpPost = new HttpPost(screen.getLaunchUrl());
        try {
          // The screen id goes in the form body, where the TV reads it.
          httpPost.setEntity(new UrlEncodedFormEntity(postParams));
          HttpResponse execute = client.execute(httpPost);
          responseCode = execute.getStatusLine().getStatusCode();
        } catch (IOException e) {
          Log.w(LeanbackLauncher.LOG_TAG, "Could not send the request to TV. %s" + e.toString());
          // Zero stands for no response and falls through to OTHER in the status mapping below.
          responseCode = 0;
        } finally {
          client.getConnectionManager().shutdown();
        }
        return responseCode;
      }

      @Override
      protected void onPostExecute(Integer statusCode) {
        OnLauncherStartResult.LauncherStartResult result =
            OnLauncherStartResult.LauncherStartResult.OTHER;
        // Only four codes map to specific results: 201 gives OK, 503 BUSY, 404 NOT_FOUND and 303
        // NEEDS_INSTALL. Any other status, such as 200 or the 0 set on an I/O failure, stays
        // OTHER.
        switch (statusCode) {
          case 201:
            result = OnLauncherStartResult.LauncherStartResult.OK;
            break;
          case 503:
            result = OnLauncherStartResult.LauncherStartResult.BUSY;
            break;
          case 404:
            result = OnLauncherStartResult.LauncherStartResult.NOT_FOUND;
            break;
          case 303:
            result = OnLauncherStartResult.LauncherStartResult.NEEDS_INSTALL;
            break;
          default:
            break;
        }
        // The callback is called once per launch attempt, with OTHER when nothing more specific
        // applies.
        callback.onResult(result);
      }
    }.executeSerial();
  }

  /**
   * Stopping is not implemented; the callback is told so at once.
   */
  @Override
  public void asyncStop(ScreenInfo screenInfo, OnLauncherStopResult callback) {
    callback.onResult(OnLauncherStopResult.LauncherStopResult.NOT_IMPLEMENTED);
  }

}
