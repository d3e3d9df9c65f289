/*
 * Turns party-mode broadcast intents into updates of party membership, cached contacts, playback
 * and the lounge connection. The constructor only builds the receiver. Nothing is received until
 * register attaches it to a context with the filter from the static block, which lists the six
 * handled actions. A playlist change switches into party mode and starts the shared queue. Join,
 * leave and lounge-status events edit the members held by PartyModeManager. An end of party, or a
 * NOT_IN_PARTY_MODE error, leaves party mode and reconnects to the lounge using the current
 * screen's token.
 */
package com.google.android.ytremote;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.google.android.youtube.ui.Toasts;
import com.google.android.ytremote.backend.logic.CloudService;
import com.google.android.ytremote.backend.logic.LocalStorage;
import com.google.android.ytremote.backend.logic.PartyModeManager;
import com.google.android.ytremote.backend.logic.PartyStatusService;
import com.google.android.ytremote.backend.logic.ScreenStatusService;
import com.google.android.ytremote.backend.model.ConnectionProperties;
import com.google.android.ytremote.backend.model.Params;
import com.google.android.ytremote.intent.Intents.IntentAction;
import com.google.android.ytremote.intent.Intents.IntentData;
import com.google.android.ytremote.logic.AuthenticatedUserService;
import com.google.android.ytremote.logic.VideoPlayService;
import com.google.android.ytremote.model.Contact;
import com.google.android.ytremote.model.Contacts;
import com.google.android.ytremote.model.GoogleAccountName;
import com.google.android.ytremote.model.PlayState;
import com.google.android.ytremote.model.StationId;
import com.google.android.ytremote.model.Username;
import com.google.android.ytremote.model.VideoId;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** Listens to party updates and manages events */
public class PartyModeListener {

  private static final String LOG_TAG = PartyModeListener.class.getCanonicalName();
  private static final IntentFilter intentFilter;

  private final AuthenticatedUserService authenticatedUserService;
  private final CloudService cloudService;
  private final LocalStorage localStorage;
  private final PartyModeManager partyModeManager;
  private final String sharedQueueString;
  private final VideoPlayService videoPlayService;
  private final PartyStatusService partyStatusService;
  private final ScreenStatusService screenStatusService;
  private final Toasts toasts;

  private final IntentReceiver intentReceiver;

  /**
   * sharedQueueString is kept only to pass to switchToPartyMode when a playlist change first
   * enters party mode.
   */
  public PartyModeListener(Context context, AuthenticatedUserService authenticatedUserService,
      CloudService cloudService, LocalStorage localStorage, PartyStatusService partyStatusService,
      PartyModeManager partyModeManager, String sharedQueueString,
      VideoPlayService videoPlayService, ScreenStatusService screenStatusService) {
    this.authenticatedUserService = authenticatedUserService;
    this.cloudService = cloudService;
    this.localStorage = localStorage;
    this.partyModeManager = partyModeManager;
    this.sharedQueueString = sharedQueueString;
    this.videoPlayService = videoPlayService;
    this.partyStatusService = partyStatusService;
    this.screenStatusService = screenStatusService;
    this.toasts = new Toasts(context);

    intentReceiver = new IntentReceiver();

  }

  public void register(Context context) {
    // Until this is called, no party broadcast reaches the handlers here.
    context.registerReceiver(intentReceiver, intentFilter);
  }

  /** Reacts to party mode changes. */
  private final class IntentReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      // Any exception while parsing or handling, for example a null extras bundle, is logged and
      // swallowed, so one malformed broadcast cannot crash the process.
      try {
        IntentAction intentAction = IntentAction.fromString(intent.getAction());

        switch(intentAction) {
          case PARTY_PLAYLIST_MODIFIED:
            Object vid = intent.getExtras().get(IntentData.VIDEO_ID.name());
            // The extra may be absent, in which case a null VideoId is passed on as the starting
            // video.
            VideoId videoId = vid != null ? (VideoId) vid : null;
            onPartyPlaylistModified(
                intent.getExtras().getStringArrayList(IntentData.PLAYLIST.name()), videoId);
            break;
          case END_PARTY_MODE:
            onPartyEnded();
            break;
          case USER_JOINED_PARTY:
            onPartyJoined(new Username(intent.getExtras().getString(IntentData.USERNAME.name())));
            break;
          case USER_LEFT_PARTY:
            onPartyLeft(new Username(intent.getExtras().getString(IntentData.USERNAME.name())));
            break;
          case REMOTE_CALL_ERROR:
            // An error about no particular user, such as NOT_IN_PARTY_MODE, carries no username.
            String errorUsername = intent.getExtras().getString(IntentData.USERNAME.name());
            onRemoteCallError((Params.Error) intent.getExtras().get(IntentData.ERROR_CODE.name()),
                errorUsername == null ? null : new Username(errorUsername));
            break;
          case PARTY_LOUNGE_STATUS:
            // Unlike the other cases, this uses getStringArrayListExtra, which returns null
            // instead of throwing when the intent has no extras.
            List<String> partyMembers = intent.getStringArrayListExtra(IntentData.USERNAMES.toString());
            if (partyMembers == null) {
              partyMembers = Collections.emptyList();
            }

            // A missing list becomes an empty set. The whole reported list is passed at once to
            // setPartyMembers, unlike join and leave events, which add or remove one member.
            Set<Username> members = new HashSet<Username>(partyMembers.size());
            for (String username : partyMembers) {
              members.add(new Username(username));
            }
            partyModeManager.setPartyMembers(members);
            break;
        }

      } catch (Exception e) {
        Log.e(LOG_TAG, "Error receiving intent: " + intent, e);
      }
    }
  }

  private void onPartyEnded() {
    // Does nothing outside party mode, so a repeated end event, or a NOT_IN_PARTY_MODE error after
    // ending, shows no second toast and triggers no second reconnect.
    if (partyStatusService.isInPartyMode()) {
      // The host is read for the toast before endPartyMode runs.
      if (partyModeManager.getHost() != null) {
        toasts.showHighToast(R.string.user_ended_party_mode, R.drawable.ic_menu_party_leave,
            partyModeManager.getHost().toString());
      }

      partyModeManager.endPartyMode();

      // After leaving party mode, the lounge connection is opened again.
      reconnectToLoungeServer();
    }
  }

  private void onPartyJoined(Username username) {
    partyModeManager.addPartyMember(username);

    // Mark a known contact as a previous party member.
    GoogleAccountName googleAccountName = authenticatedUserService.getCredentials()
        .googleAccountName;
    Contacts contacts = localStorage.getContacts();
    // With no cached contact list, or no contact of that name for this account, only the member
    // set changes.
    if (contacts != null) {
      Contact contactByName = contacts.getContactByName(googleAccountName, username);
      if (contactByName != null) {
        // Re-adding the same contact with PREVIOUS_PARTY_MEMBER status stores its updated status
        // under the signed-in account.
        localStorage.addContact(googleAccountName, contactByName.withPartyStatus(
            Contact.PartyStatus.PREVIOUS_PARTY_MEMBER));
      }
    }
  }

  private void onPartyLeft(Username username) {
    partyModeManager.removePartyMember(username);
  }

  private void onPartyPlaylistModified(List<String> playlist, VideoId currentVideoId) {
    // Only a change that arrives outside party mode acts; later playlist changes during party mode
    // are ignored here.
    if (!partyStatusService.isInPartyMode()) {
      // Party mode is entered with the shared queue string and the received playlist. Playback is
      // then pointed at the QUEUE station, starting at currentVideoId, which may be null.
      partyModeManager.switchToPartyMode(sharedQueueString, playlist);
      // Start playing from the new videoId.
      videoPlayService.setPlayState(new PlayState.Builder().setStation(StationId.QUEUE)
          .setVideo(currentVideoId).build(),
          false);
    }
  }

  private void onRemoteCallError(Params.Error errorCode, Username forUsername) {
    // Every other error code is ignored. NOT_IN_PARTY_MODE is handled exactly like an
    // END_PARTY_MODE broadcast.
    if (errorCode == Params.Error.NOT_IN_PARTY_MODE) {
      onPartyEnded();
    }
  }

  private void reconnectToLoungeServer() {
    // The lounge is joined through the screen's lounge token; connecting again re-opens it.
    if (authenticatedUserService.hasCredentials() && cloudService != null
        && screenStatusService.getScreenInfo() != null) {
      // Without credentials, a cloud service or known screen info, no connection is attempted. The
      // properties carry only the current screen's lounge token.
      cloudService.asyncConnect(new ConnectionProperties.Builder()
          .setScreenIdToken(screenStatusService.getScreenInfo().getLoungeToken()).build());
    }
  }

  static {
    // Built once for the class and used for every registration; its six actions match the cases
    // handled in onReceive.
    intentFilter = new IntentFilter();
    intentFilter.addAction(IntentAction.PARTY_PLAYLIST_MODIFIED.toString());
    intentFilter.addAction(IntentAction.REMOTE_CALL_ERROR.toString());
    intentFilter.addAction(IntentAction.END_PARTY_MODE.toString());
    intentFilter.addAction(IntentAction.USER_JOINED_PARTY.toString());
    intentFilter.addAction(IntentAction.USER_LEFT_PARTY.toString());
    intentFilter.addAction(IntentAction.PARTY_LOUNGE_STATUS.toString());
    // Priority orders delivery among receivers of ordered broadcasts, higher values first, and has
    // no effect on normal broadcasts.
    intentFilter.setPriority(999);

  }
}
