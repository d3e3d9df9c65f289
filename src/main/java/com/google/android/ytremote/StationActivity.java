/*
 * Shows one station's video list under a title header, and for the queue station adds a menu to
 * save the queue as a playlist, shuffle it or empty it. onCreate builds the vertical root and
 * header and takes its services from the application. onStart reads the "stationId" extra and
 * finishes when it is missing or unknown; otherwise it builds the list view, status footer and
 * adapter once each and starts a background load when the station's content list is empty. Saving
 * goes through a credentials check or SavePlaylistAuthenticationCallback, then the name dialog
 * from onCreateDialog, then a background task whose PlaylistCreateResult picks an error dialog or
 * a toast.
 */
package com.google.android.ytremote;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.youtube.auth.AuthenticationCallback;
import com.google.android.youtube.auth.UserAuthorizer;
import com.google.android.youtube.ui.DragAndDropListView;
import com.google.android.youtube.ui.StatusHelper;
import com.google.android.ytremote.adapter.VideoListAdapter;
import com.google.android.ytremote.backend.logic.StationService;
import com.google.android.ytremote.backend.logic.YouTubeService;
import com.google.android.ytremote.backend.util.RcAsyncTask;
import com.google.android.ytremote.common.ui.ErrorDialog;
import com.google.android.ytremote.logic.Analytics;
import com.google.android.ytremote.logic.AuthenticatedUserService;
import com.google.android.ytremote.logic.exception.DuplicatePlaylistException;
import com.google.android.ytremote.model.PlayState;
import com.google.android.ytremote.model.StationDescription;
import com.google.android.ytremote.model.StationId;
import com.google.android.ytremote.model.UserCredentials;
import com.google.android.ytremote.model.UserProfile;
import com.google.android.ytremote.model.Video;
import com.google.android.ytremote.model.VideoId;
import com.google.android.ytremote.task.RetrieveStationContentTask;
import com.google.android.ytremote.util.Preconditions;

import java.util.List;

/**
 * Activity for showing the contents of a station.
 *
 */
public class StationActivity extends BaseActivity {

  private static final String LOG_TAG = DetourActivity.class.getCanonicalName();

  /**
   * Result of the background work in saveAsPlaylist, which onPostExecute turns into an error
   * dialog or a toast.
   */
  enum PlaylistCreateResult {
    OK, INVALID_TITLE, DUPLICATE, ERROR
  }

  /**
   * Carries on the save flow after sign-in: success opens the playlist name dialog, failure opens
   * the authorization-failed dialog, and cancelling leaves the screen as it is. The more-actions
   * menu and the retry button of the authorization-failed dialog both create it.
   */
  private final class SavePlaylistAuthenticationCallback extends AuthenticationCallback {

    public SavePlaylistAuthenticationCallback() {
      super(StationActivity.this);
    }

    public void onAuthenticationCancelled() {
      // Do nothing
    }

    public void onAuthenticationFailed(Exception e) {
      // Failed to set credentials
      showErrorDialog(1009);
    }

    public void onAuthenticationSucceeded(UserCredentials credentials, UserProfile userProfile) {
      // Save playlist dialog
      showDialog(1007);
    }
  }

  private ListView listView;
  private VideoListAdapter videoListAdapter;
  private StationService stationService;
  private StationDescription station;
  private LinearLayout topLayout;
  private ImageButton moreButton;
  private TextView titleView;
  private RelativeLayout headerView;
  private StatusHelper statusHelper;
  private YtRemoteApplication app;
  private YouTubeService youtubeService;
  private AuthenticatedUserService authenticatedUserService;
  private UserAuthorizer userAuthorizer;

  /*
   * (non-Javadoc)
   *
   * @see android.app.Activity#onCreate(android.os.Bundle)
   */
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The root is a vertical LinearLayout, so the header added below sits above the list view that
    // onStart appends later.
    this.topLayout = new LinearLayout(this);
    this.topLayout.setOrientation(LinearLayout.VERTICAL);
    setContentView(this.topLayout);
    this.app = (YtRemoteApplication) getApplication();
    this.stationService = app.getStationService();
    this.youtubeService = app.getCachedYouTubeService();
    this.authenticatedUserService = app.getAuthenticatedUserService();
    this.userAuthorizer = app.getUserAuthorizer();
    this.headerView = new RelativeLayout(this);
    this.getLayoutInflater().inflate(R.layout.station_title_header, this.headerView);
    this.titleView = (TextView) this.headerView.findViewById(R.id.station_title);
    moreButton = (ImageButton) this.headerView.findViewById(R.id.more_button);
    // Removes the button's background drawable, leaving only its image.
    moreButton.setBackgroundDrawable(null);

    this.topLayout.addView(headerView);
  }

  @Override
  protected Dialog onCreateDialog(int id) {
    // Stays null when the activity is finishing, so no dialog is built in that state.
    Dialog dialog = null;
    if (!isFinishing()) {
      switch (id) {
        // Save playlist dialog
        case 1007:
          LayoutInflater factory = LayoutInflater.from(this);
          // The name dialog uses the OK button from its own inflated layout rather than
          // AlertDialog buttons, so the click handling and the enabled state are wired up by hand
          // below.
          final View textEntryView = factory.inflate(R.layout.playlist_name_dialog, null);
          final EditText editText = (EditText) textEntryView.findViewById(R.id.playlist_name_edit);
          final Button btnOk = (Button) textEntryView.findViewById(R.id.ok);
          AlertDialog alertDialog =
              new AlertDialog.Builder(this).setTitle(R.string.playlist_save).setView(textEntryView)
                  .create();
          // Lets the dialog window resize when the soft keyboard opens.
          alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
          dialog = alertDialog;
          // A final copy so that the anonymous click listener can capture the dialog and dismiss
          // it after it starts the save.
          final Dialog dialog1 = dialog;
          btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              saveAsPlaylist(editText.getText().toString());
              dialog1.dismiss();
            }
          });
          editText.addTextChangedListener(new TextWatcher() {

            // The OK button is enabled only while the field holds text: typing "a" enables it, and
            // deleting that character disables it again.
            public void afterTextChanged(Editable s) {
              btnOk.setEnabled(editText.getText().toString().length() != 0);
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }
          });
          break;
        // Duplicate playlist error
        case 1006:
          // Kept in errorDialog so showErrorDialog can tell whether an error dialog is on screen.
          // Its button reopens the name dialog so another name can be entered.
          this.errorDialog =
              ErrorDialog.createDialog(this, R.string.playlist_duplicate_title,
                  R.string.playlist_duplicate, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                      showDialog(1007);
                    }
                  });
          dialog = this.errorDialog;
          break;
        // Error while saving the playlist
        case 1015:
          // Shown for a failed save and also for a null result; its button only closes it.
          this.errorDialog =
              ErrorDialog.createDialog(this, R.string.network_error, R.string.playlist_error,
                  new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                      dialog.dismiss();
                    }
                  });
          dialog = this.errorDialog;
          break;
        // Failed to set credentials
        case 1009:
          this.errorDialog =
              ErrorDialog.createDialog(this, R.string.authorization_failed_title,
                  R.string.authorization_failed_message, R.string.ok, R.string.no, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                      switch (which) {
                        // Only the positive button acts. It clears the stored credentials and
                        // signs out before authenticating again, so the retry starts from a fresh
                        // sign-in, and a successful one reopens the name dialog.
                        case DialogInterface.BUTTON_POSITIVE:
                          // clear previous authorization and re-authorize again
                          authenticatedUserService.clear();
                          userAuthorizer.signOut();
                          userAuthorizer.authenticate(StationActivity.this,
                              new SavePlaylistAuthenticationCallback());
                          break;
                      }
                    }
                  });
          dialog = this.errorDialog;
          break;
        default:
          // Any id not handled here is passed to the superclass.
          dialog = super.onCreateDialog(id);
          break;
      }
    }
    return dialog;
  }

  @Override
  protected void onStart() {
    super.onStart();
    Intent intent = getIntent();
    // The station comes from the "stationId" extra; without it the activity logs a warning and
    // finishes.
    String id = intent.getExtras().getString("stationId");
    if (id == null) {
      Log.w(LOG_TAG, "Warning - no station id to display; doing exactly nothing");
      finish();
    } else {
      StationId stationId = new StationId(id);
      // Ids that the station service does not know also end the activity.
      boolean hasStation = this.stationService.hasContentService(stationId);
      if (!hasStation) {
        Log.w(LOG_TAG, "Warning -station " + id + " not found in the station list");
        finish();
      } else {
        this.station = this.stationService.get(stationId);
        this.titleView.setText(this.station.getName());
        // onStart runs every time the activity becomes visible. These null checks build the list
        // view, footer and adapter only once per instance, while the title is set again on every
        // start.
        if (listView == null) {
          listView = createVideoListView(stationId);
          this.topLayout.addView(listView);
        }
        // The queue gets no status footer, so for the queue statusHelper stays null and is handed
        // to the adapter as null.
        if (statusHelper == null && !stationId.equals(StationId.QUEUE)) {
          this.statusHelper = StatusHelper.createListViewFooter(this, Preconditions.checkNotNull(listView));
        }
        if (videoListAdapter == null) {
          this.videoListAdapter =
              new VideoListAdapter(this, null, statusHelper, this.station,
                 app.getScreenStatusService(),
                 app.getStationService().getContentService(this.station.getId()),
                 app.getSharedPlaylistContentService(),
                 app.getVideoPlayService(),
                 app.getVideoService(),
                 app.getAnalytics());
          intent.getExtras().getString("videoId");
          // Only the queue gets edit mode and a working more button; on every other station the
          // button is hidden.
          if(stationId.equals(StationId.QUEUE)){
            this.videoListAdapter.setEditMode(true);
            this.moreButton.setOnClickListener(createOnMoreClickedListener());
          } else {
            this.moreButton.setVisibility(View.GONE);
          }
        }
        // The adapter is attached once and also receives scroll events. For the queue the cast is
        // valid because createVideoListView builds a DragAndDropListView for that id. Other
        // stations have a footer at this point, so init runs on it.
        if (listView.getAdapter() == null) {
          listView.setAdapter(this.videoListAdapter);
          listView.setOnScrollListener(this.videoListAdapter);
          if(stationId.equals(StationId.QUEUE)){
            ((DragAndDropListView) listView).setDropListener(this.videoListAdapter);
          } else {
            statusHelper.init();
          }

        }
        // Content is fetched only when the station's list is empty, so coming back to a station
        // that is already loaded does not fetch it again.
        if (stationService.getContentService(stationId).list().isEmpty()) {
          asyncLoadStationContent(station, videoListAdapter);
        }

      }
    }
  }

  private void asyncLoadStationContent(StationDescription station,
      final VideoListAdapter playlistAdapter) {
    new RetrieveStationContentTask(station, RcAsyncTask.Priority.HIGH, this.stationService,
        new RetrieveStationContentTask.Listener() {
          @Override
          public void onStationContentLoaded(List<Video> content, StationDescription description) {
            // The adapter is refreshed only when the load returns at least one video; a null or
            // empty result leaves the view as it is.
            if (content != null && !content.isEmpty()) {
              playlistAdapter.refreshView();
            }
          }
        }).executeSerial();
  }

  private View.OnClickListener createOnMoreClickedListener() {
    return new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        analytics.trackEvent(Analytics.Event.QUEUE_MORE_ACTIONS_BUTTON_CLICKED);
        // The order of these items fixes the indexes 0, 1 and 2 that the click switch below relies
        // on.
        CharSequence[] items =
            { getResources().getString(R.string.save_as_playlist),
                getResources().getString(R.string.shuffle),
                getResources().getString(R.string.empty_queue), };
        AlertDialog.Builder builder = new AlertDialog.Builder(StationActivity.this);
        builder.setTitle(R.string.now_playing_from);
        builder.setItems(items, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int item) {
            switch (item) {
              case 0:
                analytics.trackEvent(Analytics.Event.QUEUE_SAVE_AS_PLAYLIST);
                // With stored credentials the name dialog opens at once; otherwise sign-in runs
                // first and its callback opens the dialog.
                if (authenticatedUserService.hasCredentials()) {
                  showDialog(1007);
                } else {
                  userAuthorizer.authenticate(StationActivity.this,
                      new SavePlaylistAuthenticationCallback());
                }
                break;
              case 1:
                analytics.trackEvent(Analytics.Event.QUEUE_SHUFFLE);
                shuffleQueue();
                break;
              case 2:
                analytics.trackEvent(Analytics.Event.QUEUE_CLEAR_ALL);
                emptyQueue();
                break;
            }
            // The menu is dismissed after any choice.
            dialog.dismiss();
          }

        });
        AlertDialog alert = builder.create();
   
        
        // Places the menu just below the more button: the gravity is TOP and y is the bottom edge
        // of the button's visible on-screen rectangle. For a button whose bottom is at 120 px, the
        // menu window is offset 120 px from the top.
        WindowManager.LayoutParams windowParams = new WindowManager.LayoutParams();
        Rect frameRect = new Rect();
        v.getGlobalVisibleRect(frameRect);
        windowParams.gravity = Gravity.TOP;
        windowParams.y = frameRect.bottom; 
        
        alert.getWindow().setAttributes(windowParams);
        alert.show();
      }

    };
  }

  private ListView createVideoListView(StationId id) {
    ListView videoList;
    // The queue needs a DragAndDropListView, because onStart casts to it in order to set the drop
    // listener.
    if (id.equals(StationId.QUEUE)) {
      videoList = new DragAndDropListView(this, null);
    } else {
      videoList = new ListView(this);
    }
    // Turns off dividers between rows.
    videoList.setDivider(null);
    videoList.setDividerHeight(0);
    return videoList;
  }

  private void shuffleQueue() {
     // The id of the playing video is passed to shuffle only when the play state is valid;
     // otherwise null is passed.
     PlayState playState = videoPlayService.getPlayState();
     VideoId playedVideoId = null;
     if (videoPlayService.isValidPlayState(playState)) {
       playedVideoId = playState.getVideo();
     }
     sharedPlaylistContentService.shuffle(playedVideoId);
     // Both calls run so that the list redraws in the new order.
     videoListAdapter.notifyDataSetChanged();
     videoListAdapter.refreshView();
  }

  private void emptyQueue() {
     // The playing video is read before stop(), because stopping comes first in the steps below.
     PlayState playState = videoPlayService.getPlayState();
     VideoId playedVideo = null;
     if (videoPlayService.isValidPlayState(playState)) {
       playedVideo = playState.getVideo();
     }
     videoPlayService.stop();
     // After removeAll, the video that was playing, if any, is also removed by id.
     sharedPlaylistContentService.removeAll();
     if(playedVideo != null){
       sharedPlaylistContentService.remove(playedVideo);
     }
     videoListAdapter.refreshView();
     // The now-empty queue screen is closed and the watch screen is opened through
     // WatchActivityProxy.
     this.finish();
     Intent intent =
         new Intent(getApplicationContext(), WatchActivityProxy.class);
     this.startActivity(intent);
  }

private void saveAsPlaylist(final String name) {
    // Saves the station's current video list under the given name on a background thread, and
    // turns the outcome into a PlaylistCreateResult.
    new RcAsyncTask<Void, Void, PlaylistCreateResult>("Save Now Playing as Playlist") {
      @Override
      protected PlaylistCreateResult doInBackground(Void... params) {
        PlaylistCreateResult result = PlaylistCreateResult.OK;
        try {
          youtubeService.savePlaylist(name, stationService.getContentService(station.getId()).list());
          result = PlaylistCreateResult.OK;
        } catch (DuplicatePlaylistException e) {
          result = PlaylistCreateResult.DUPLICATE;
        } catch (Exception e) {
          Log.e(LOG_TAG, "Error saving playlist: " + name, e);
          result = PlaylistCreateResult.ERROR;
        }

        return result;
      }

      @Override
      protected void onPostExecute(PlaylistCreateResult result) {
        // A null result is handled the same way as ERROR.
        if (result == null) {
          showErrorDialog(1015);
          return;
        }

        switch (result) {
          case DUPLICATE:
            showErrorDialog(1006);
            break;
          case ERROR:
            showErrorDialog(1015);
            break;
          case OK:
            // On success the chosen name is passed with the toast message.
            toasts.showMiddleToast(R.string.playlist_saved, -1, name);
            break;
          default:
            break;
        }

      }
    }.executeSerial();
  }

  /**
   * Only one error dialog is shown at a time. If errorDialog is already on screen, the new request
   * is logged and dropped rather than queued.
   */
  private void showErrorDialog(int errorDialogId) {

    if (errorDialog != null && errorDialog.isShowing()) {
      Log.w(LOG_TAG, "Already showing a dialog, cannot show error dialog: " + errorDialogId);
      return;
    }
    showDialog(errorDialogId);
  }

}
