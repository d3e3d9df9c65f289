package com.google.android.ytremote.intent;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;

import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.ytremote.YtRemoteApplication;
import com.google.android.ytremote.util.Preconditions;

/**
 * Pauses local playback when the audio output is about to become noisy, for instance when the
 * headphones are unplugged.
 */
public class AudioBecomingNoisyReceiver extends BroadcastReceiver {

  private final Context context;
  private final YouTubePlayer player;

  public AudioBecomingNoisyReceiver(Context context, YouTubePlayer player) {
    this.context = Preconditions.checkNotNull(context);
    this.player = Preconditions.checkNotNull(player);
  }

  public void register() {
    context.registerReceiver(this, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
  }

  public void unregister() {
    context.unregisterReceiver(this);
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction())
        && player.isPlaying()) {
      player.pauseVideo();
      // The play state follows, so the next tap on the player resumes it.
      ((YtRemoteApplication) context.getApplicationContext()).getVideoPlayService().pause();
    }
  }
}
