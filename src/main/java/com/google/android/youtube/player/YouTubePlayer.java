package com.google.android.youtube.player;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.google.android.ytremote.util.Preconditions;

import java.util.ArrayList;
import java.util.List;

/**
 * The phone's video player: plays a {@link Stream} through the platform's media player on a
 * surface it holds, and tells its listeners what happens by handler messages:
 * <ul>
 * <li>1 ready: the stream is prepared</li>
 * <li>2 playing, 3 paused, 4 stopped</li>
 * <li>5 progress, every second while playing: arg1 the position in ms, arg2 the percentage
 * buffered, obj the duration in ms as an Integer</li>
 * <li>6 buffering started, 7 buffering ended</li>
 * <li>8 the video played to its end</li>
 * <li>9 the stream could not be played</li>
 * </ul>
 * Overlays are added to it as children and lie above the video.
 */
public class YouTubePlayer extends RelativeLayout implements MediaPlayer.OnPreparedListener,
    MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
    MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnInfoListener,
    MediaPlayer.OnVideoSizeChangedListener, SurfaceHolder.Callback {

  private static final String LOG_TAG = YouTubePlayer.class.getCanonicalName();

  private static final int READY = 1;
  private static final int PLAYING = 2;
  private static final int PAUSED = 3;
  private static final int STOPPED = 4;
  private static final int PROGRESS = 5;
  private static final int BUFFERING_START = 6;
  private static final int BUFFERING_END = 7;
  private static final int COMPLETED = 8;
  private static final int ERROR = 9;

  private static final int PROGRESS_INTERVAL_MS = 1000;

  private final List<Handler> listeners = new ArrayList<Handler>();
  private final Handler handler = new Handler(Looper.getMainLooper());
  private final VideoSurface surface;
  private SurfaceHolder surfaceHolder;
  private MediaPlayer mediaPlayer;
  /**
   * The stream loaded, or null when nothing is.
   */
  private Stream stream;
  private boolean prepared;
  /**
   * Whether the loaded stream should play: set by loading and playVideo, cleared by pausing.
   */
  private boolean playWhenReady;
  /**
   * Where playback starts once the stream is prepared.
   */
  private int startPosition;
  private int bufferedPercent;
  private boolean fullScreenMode;

  private final Runnable starter = new Runnable() {
    @Override
    public void run() {
      if (prepared && playWhenReady) {
        start();
      }
    }
  };

  private final Runnable progressReporter = new Runnable() {
    @Override
    public void run() {
      if (prepared && playWhenReady) {
        notifyListeners(PROGRESS, mediaPlayer.getCurrentPosition(), bufferedPercent,
            Integer.valueOf(mediaPlayer.getDuration()));
        handler.postDelayed(this, PROGRESS_INTERVAL_MS);
      }
    }
  };

  public YouTubePlayer(Context context, AttributeSet attrs) {
    super(context, attrs);
    surface = new VideoSurface(context);
    surface.getHolder().addCallback(this);
    LayoutParams params = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.MATCH_PARENT);
    params.addRule(CENTER_IN_PARENT);
    addView(surface, params);
  }

  public void addListener(Handler listener) {
    listeners.add(Preconditions.checkNotNull(listener));
  }

  /**
   * @return the position in ms
   */
  public int getCurrentPosition() {
    return prepared ? mediaPlayer.getCurrentPosition() : startPosition;
  }

  /**
   * True while a stream is loaded to play, also before it is prepared.
   */
  public boolean isPlaying() {
    return stream != null && playWhenReady;
  }

  /**
   * Loads the stream and plays it from the position, in ms.
   */
  public void loadVideo(Stream stream, int startPositionMs) {
    this.stream = Preconditions.checkNotNull(stream);
    handler.removeCallbacks(starter);
    handler.removeCallbacks(progressReporter);
    prepared = false;
    playWhenReady = true;
    startPosition = Math.max(0, startPositionMs);
    bufferedPercent = stream.isOffline ? 100 : 0;
    if (mediaPlayer == null) {
      mediaPlayer = new MediaPlayer();
      mediaPlayer.setOnPreparedListener(this);
      mediaPlayer.setOnCompletionListener(this);
      mediaPlayer.setOnErrorListener(this);
      mediaPlayer.setOnBufferingUpdateListener(this);
      mediaPlayer.setOnInfoListener(this);
      mediaPlayer.setOnVideoSizeChangedListener(this);
    } else {
      mediaPlayer.reset();
    }
    try {
      mediaPlayer.setDataSource(stream.uri.toString());
      mediaPlayer.setDisplay(surfaceHolder);
      mediaPlayer.prepareAsync();
    } catch (Exception e) {
      Log.e(LOG_TAG, "Cannot load " + stream, e);
      onError(mediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
    }
  }

  public void pauseVideo() {
    if (stream == null) {
      return;
    }
    playWhenReady = false;
    handler.removeCallbacks(progressReporter);
    if (prepared && mediaPlayer.isPlaying()) {
      mediaPlayer.pause();
    }
    notifyListeners(PAUSED, 0, 0, null);
  }

  public void playVideo() {
    if (stream == null) {
      return;
    }
    playWhenReady = true;
    if (prepared && !mediaPlayer.isPlaying()) {
      start();
    }
  }

  /**
   * Frees the media player; a later load makes a new one.
   */
  public void release() {
    handler.removeCallbacks(starter);
    handler.removeCallbacks(progressReporter);
    if (mediaPlayer != null) {
      mediaPlayer.release();
      mediaPlayer = null;
    }
    stream = null;
    prepared = false;
    playWhenReady = false;
  }

  /**
   * @param positionMs the position in ms
   */
  public void seekTo(int positionMs) {
    if (prepared) {
      mediaPlayer.seekTo(positionMs);
    } else {
      startPosition = positionMs;
    }
  }

  /**
   * In full screen mode the player takes all the height it is offered; otherwise, unless its
   * height is fixed, it is 16:9.
   */
  public void setFullScreenMode(boolean fullScreenMode) {
    this.fullScreenMode = fullScreenMode;
    requestLayout();
  }

  /**
   * Stops playback and unloads the stream.
   */
  public void stopVideo() {
    if (stream == null) {
      return;
    }
    handler.removeCallbacks(starter);
    handler.removeCallbacks(progressReporter);
    stream = null;
    prepared = false;
    playWhenReady = false;
    startPosition = 0;
    mediaPlayer.reset();
    notifyListeners(STOPPED, 0, 0, null);
  }

  @Override
  public void onBufferingUpdate(MediaPlayer mp, int percent) {
    bufferedPercent = percent;
  }

  @Override
  public void onCompletion(MediaPlayer mp) {
    playWhenReady = false;
    handler.removeCallbacks(progressReporter);
    notifyListeners(COMPLETED, 0, 0, null);
  }

  @Override
  public boolean onError(MediaPlayer mp, int what, int extra) {
    Log.e(LOG_TAG, "Error " + what + "/" + extra + " playing " + stream);
    handler.removeCallbacks(starter);
    handler.removeCallbacks(progressReporter);
    prepared = false;
    playWhenReady = false;
    notifyListeners(ERROR, what, extra, null);
    return true;
  }

  @Override
  public boolean onInfo(MediaPlayer mp, int what, int extra) {
    if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
      notifyListeners(BUFFERING_START, 0, 0, null);
      return true;
    } else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
      notifyListeners(BUFFERING_END, 0, 0, null);
      return true;
    }
    return false;
  }

  @Override
  public void onPrepared(MediaPlayer mp) {
    prepared = true;
    if (startPosition > 0) {
      mp.seekTo(startPosition);
    }
    notifyListeners(READY, 0, 0, null);
    // Posted behind the ready message, so a listener may pause before playback starts.
    handler.post(starter);
  }

  @Override
  public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
    surface.setVideoSize(width, height);
  }

  @Override
  public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
  }

  @Override
  public void surfaceCreated(SurfaceHolder holder) {
    surfaceHolder = holder;
    if (mediaPlayer != null) {
      mediaPlayer.setDisplay(holder);
    }
  }

  @Override
  public void surfaceDestroyed(SurfaceHolder holder) {
    surfaceHolder = null;
    if (mediaPlayer != null) {
      mediaPlayer.setDisplay(null);
    }
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    int heightMode = MeasureSpec.getMode(heightMeasureSpec);
    if (heightMode != MeasureSpec.EXACTLY) {
      int maxHeight = MeasureSpec.getSize(heightMeasureSpec);
      int height = MeasureSpec.getSize(widthMeasureSpec) * 9 / 16;
      if (heightMode == MeasureSpec.AT_MOST) {
        height = fullScreenMode ? maxHeight : Math.min(height, maxHeight);
      }
      heightMeasureSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
    }
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
  }

  private void start() {
    mediaPlayer.start();
    notifyListeners(PLAYING, 0, 0, null);
    handler.removeCallbacks(progressReporter);
    handler.post(progressReporter);
  }

  private void notifyListeners(int what, int arg1, int arg2, Object obj) {
    for (Handler listener : listeners) {
      listener.sendMessage(Message.obtain(listener, what, arg1, arg2, obj));
    }
  }

  /**
   * The video's surface, sized to the video's aspect ratio within the space it is offered.
   */
  private static final class VideoSurface extends SurfaceView {
    private int videoWidth;
    private int videoHeight;

    VideoSurface(Context context) {
      super(context);
    }

    void setVideoSize(int width, int height) {
      videoWidth = width;
      videoHeight = height;
      requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
      int width = getDefaultSize(0, widthMeasureSpec);
      int height = getDefaultSize(0, heightMeasureSpec);
      if (videoWidth > 0 && videoHeight > 0) {
        if (videoWidth * height > width * videoHeight) {
          height = width * videoHeight / videoWidth;
        } else {
          width = height * videoWidth / videoHeight;
        }
      }
      setMeasuredDimension(width, height);
    }
  }
}
