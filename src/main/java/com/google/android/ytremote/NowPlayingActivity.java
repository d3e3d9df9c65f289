package com.google.android.ytremote;

import android.app.ProgressDialog;
import android.os.Bundle;

/**
 * Shows what plays now, with the remote controls and the now-playing strip.
 */
public class NowPlayingActivity extends BaseActivity {

  private NowPlayingControls nowPlayingControls;

  @Override
  protected void onCreate(Bundle savedData) {
    super.onCreate(savedData);
    setContentView(R.layout.now_playing_activity);
    YtRemoteApplication app = (YtRemoteApplication) getApplication();
    ProgressDialog progressDialog = new ProgressDialog(this);
    progressDialog.setIndeterminate(true);
    progressDialog.setCancelable(false);
    nowPlayingControls = new NowPlayingControls(
        this, app.getVideoPlayService(), app.getSharedPlaylistContentService(),
        app.getScreenStatusService(), app.getVideoService(), progressDialog, false);
    nowPlayingControls.init();
  }

  @Override
  public void onBackPressed() {
    if (!nowPlayingControls.onBackPressed()) {
      super.onBackPressed();
    }
  }

  @Override
  protected void onPause() {
    super.onPause();
    nowPlayingControls.unregisterIntentReceiver(getApplicationContext());
  }

  @Override
  protected void onResume() {
    super.onResume();
    nowPlayingControls.registerIntentReceiver(getApplicationContext());
    nowPlayingControls.onResume();
  }
}
