package com.google.android.ytremote.logic;

import com.google.android.ytremote.model.StationDescription;
import com.google.android.ytremote.model.topic.Topic;
import com.google.android.ytremote.model.topic.TopicSnippet;

/**
 * A wrapper interface for tracking user interactions with the applications.
 */
public interface Analytics {

  /**
   * Initializes the analytics object. Should be called once on app startup.
   */
  void init();

  /**
   * Wrapper method for tracking actions on specific public topic item.
   *
   * @param event an event to be tracked.
   * @param topic a topic related to the event.
   */
  void trackTopicEvent(Event event, Topic topic);

  /**
   * Wrapper method for tracking actions on specific public topic item.
   *
   * @param event an event to be tracked.
   * @param topicSnippet a topic snippet related to the event.
   */
  void trackTopicEvent(Event event, TopicSnippet topicSnippet);

  /**
   *  Wrapper method for tracking plays.
   *
   * @param stationToPlay the station which is being played.
   * @param playIndex the index in the play head controller.
   * @param local true if the play was initiated by local controls.
   */
  void trackPlaySelectedEvent(StationDescription stationToPlay, int playIndex,
      boolean local);

  /**
   * Wrapper method for tracking any event with a video as a parameter.
   *
   * @param event an event to be tracked.
   * @param stationId a station id related to the event.
   */
  void trackEvent(Event event, String stationId);

  /**
   * Wrapper method for tracking any event.
   *
   * @param event an event to be tracked.
   * @param station a station related to the event.
   */
  void trackEvent(Event event, StationDescription station);

  /**
   * Wrapper method for tracking any event.
   *
   * @param event an event to be tracked.
   */
  void trackEvent(Event event);

  /**
   * Tracks the amount by which a volume was changed. Do not call this method up/down alone.
   *
   * @param event either Event.VOLUME_UP or Event.VOLUME_DOWN
   * @param volumeChange the amount by which the volume was changed. It should always be positive.
   */
  void trackEvent(Event event, String deviceId, int volumeChange);

  /**
   * Tracks different views related to an activity. All the views are reported relative to the
   * activity root. Therefore "/Foo" would be tracked as "/" + activity.toString() + "/Foo".
   */
  void trackPage(String view);

  /**
   * Enumeration containing all possible events.
   */
  enum Event {
    /**
     * Each constant carries its own action string; getAction returns that string, never the
     * constant's name(), so the two can differ.
     */
    ADD_SCREEN_PRESSED("AddScreenPressed"),
    BIG_SCREEN_CONNECTED("BigScreenConnected"),
    BIG_SCREEN_DISCONNECTED("BigScreenDisconnected"),
    CLOUD_SERVICE_ERROR("CloundServiceError"),
    CONNECT_TO_SCREEN("ConnectToScreen"),
    CONTROL_FLING("ControlFling"),
    CONTROL_NEXT("ControlNext"),
    CONTROL_PLAY_PAUSE("ControlPlayPause"),
    CONTROL_PREVIOUS("ControlPrevious"),
    CONTROL_SEEK_TO("ControlSeekTo"),
    EDIT_BUTTON_CLICKED("EditButtonClicked"),
    EDIT_OPTION_CLICKED("EditOptionClicked"),
    EXTRA_CONTROLS_HIDE("ExtraControlsHide"),
    EXTRA_CONTROLS_SHOW("ExtraControlsShow"),
    FEEDBACK_DISLIKE("FeedbackDislike"),
    FEEDBACK_FLAG("FeedbackFlag"),
    FEEDBACK_LIKE("FeedbackLike"),
    FEEDBACK_SHARE("FeedbackShare"),
    LOUNGE_STATUS("LoungeStatus"),
    MENU_CONNECTION_STATUS("MenuConnectionStatus"),
    MENU_SEARCH("MenuSearch"),
    MENU_SETTINGS("MenuSettings"),
    /**
     * The string and the constant name do not follow one rule here ("Clicked" versus CLICK), so do
     * not derive one from the other.
     */
    NAVIGATION_NOW_PLAYING_BAR_CLICK("NavigationNowPlayingBarClicked"),
    PAIRING_CODE_SCAN_STARTED("PairingCodeScanStarted"),
    PAIRING_CODE_SCAN_SUCCESSFULL("PairingCodeScanSuccessFull"),
    PAIRING_ERROR("PairingError"),
    PAIRING_SUCCESSFUL("PairingSuccessFull"),
    PARTY_EDIT_BLOCKED_USERS("PartyEditBlockedUsers"),
    PARTY_INVITE("PartyInvite"),
    /**
     * These two cover the same action and differ only by where the play started, matching the
     * local flag of trackPlaySelectedEvent.
     */
    PLAY_SELECTED_LOCAL("PlaySelectedLocal"),
    PLAY_SELECTED_REMOTE("PlaySelectedRemote"),
    QUEUE_CLEAR_ALL("QueueClearAll"),
    QUEUE_MORE_ACTIONS_BUTTON_CLICKED("QueueMoreActionsButtonClicked"),
    QUEUE_SAVE_AS_PLAYLIST("QueueSaveAsPlaylist"),
    QUEUE_SHUFFLE("QueueShuffle"),
    SELECT_ADD_SCREEN("SelectAddScreen"),
    SELECT_SCREEN("SelectScreen"),
    SELECT_THIS_DEVICE("SelectThisDevice"),
    STATION_ITEM_CLICK("StationItemClick"),
    TOPIC_LINK_CLICK("TopicLinkClick"),
    TOPIC_MAP_PIN_CLICK("TopicMapPinClick"),
    TOPIC_NEWS_CLICK("TopicNewsClick"),
    TOPIC_SNIPPET_CLICK("TopicSnippetClick"),
    VIDEO_LIST_ADD_TO_QUEUE("VideoListAddToQueue"),
    VIDEO_LIST_MOVE_VIDEO("VideoListMoveVideo"),
    VIDEO_LIST_REMOVE_FROM_QUEUE("VideoListRemoveFromQueue"),
    VIDEO_LIST_REMOVE_VIDEO("VideoListRemoveVideo"),
    /**
     * The volume overload of trackEvent documents only these two events.
     */
    VOLUME_DOWN("VolumeDown"),
    VOLUME_UP("VolumeUp");

    /**
     * Fixed per constant and set once in the constructor; editing a string changes what is
     * reported without changing any code that refers to the constant.
     */
    private final String action;

    private Event(String action) {
      this.action = action;
    }

    public String getAction() {
      return action;
    }
  }
}
