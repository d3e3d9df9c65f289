/*
 * Keeps a tabbed Workspace of list screens in step with a set of lookup maps, one screen per tab,
 * ordered by station type through STATION_ORDER. typeList holds the type of each screen at the
 * same index as its workspace child, so every insertion or removal has to touch both at one index.
 * Top-level stations get a video ListView backed by a VideoListAdapter. Nested types get a
 * station-list tab instead, and picking an item swaps that tab in place for the station's video
 * list (expandNestedStation), which back or the header's close button swaps back
 * (collapseNestedStation). Each screen's tag is a Pair of (station id or tab title, title), and
 * getStationForScreen and updateStationTitle read it.
 */
package com.google.android.ytremote;

import android.app.Activity;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.youtube.ui.StatusHelper;
import com.google.android.youtube.ui.TabRow;
import com.google.android.youtube.ui.Workspace;
import com.google.android.ytremote.adapter.PlaylistAdapter;
import com.google.android.ytremote.adapter.PlaylistAdapter.OnPlaylistSelectedListener;
import com.google.android.ytremote.adapter.StationListAdapter;
import com.google.android.ytremote.adapter.VideoListAdapter;
import com.google.android.ytremote.backend.SharedPlaylistContentService;
import com.google.android.ytremote.backend.logic.AsyncLoadService;
import com.google.android.ytremote.backend.logic.ScreenStatusService;
import com.google.android.ytremote.backend.logic.StationContentService;
import com.google.android.ytremote.backend.logic.StationService;
import com.google.android.ytremote.backend.logic.YouTubeService;
import com.google.android.ytremote.common.collect.ImmutableSet;
import com.google.android.ytremote.logic.Analytics;
import com.google.android.ytremote.logic.Analytics.Event;
import com.google.android.ytremote.logic.VideoPlayService;
import com.google.android.ytremote.model.PlaylistDescription;
import com.google.android.ytremote.model.StationDescription;
import com.google.android.ytremote.model.StationDescription.Type;
import com.google.android.ytremote.model.StationId;
import com.google.android.ytremote.model.Video;
import com.google.android.ytremote.model.VideoId;
import com.google.android.ytremote.util.Preconditions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Workspace manager class that is responsible for managing the {@link Workspace}
 * view and information about tabs stored in the {@link TabRow} view.
 */
public class WorkspaceManager {

  private static final String LOG_TAG = WorkspaceManager.class.getCanonicalName();

  /**
   * Types whose tab lists stations rather than videos; a station of these types is shown by
   * expanding it inside its type's tab, so addTopLevelStation refuses them and indexOf(StationId)
   * locates them by type.
   */
  private static final Set<Type> NESTED_TYPES = ImmutableSet.of(Type.PLAYLIST,
      Type.CURATED_PLAYLIST, Type.STANDARD_FEED);

  /**
   * determinePosition compares positions in this list; a type missing from it is always appended
   * at the end of the workspace.
   */
  private static final List<StationDescription.Type> STATION_ORDER = new ArrayList<StationDescription.Type>();
  static {
    // Fixed order in which tab types appear.
    STATION_ORDER.add(Type.SEARCH);
    STATION_ORDER.add(Type.RECOMMENDED);
    STATION_ORDER.add(Type.SUBSCRIPTIONS);
    STATION_ORDER.add(Type.PLAYLIST);
    STATION_ORDER.add(Type.CURATED_PLAYLIST);
    STATION_ORDER.add(Type.STANDARD_FEED);
  }

  /**
   * Used as the Context for inflating layouts, creating ListViews and reading resources.
   */
  private final Activity parent;
  private final StationService stationsService;
  private final VideoPlayService videoPlayService;
  private final YouTubeService youtubeService;
  private final ScreenStatusService screenStatusService;
  private final AsyncLoadService<VideoId, Video> videoService;
  private final SharedPlaylistContentService sharedPlaylistContentService;
  private final Analytics analytics;
  private final TabRow tabRow;
  private final Workspace workspace;
  /**
   * Pixel offset passed to setSelectionFromTop when a top-level station's list is first shown.
   */
  private final int firstItemOffset;

  /**
   * Holds both top-level station lists and the video list of any currently expanded nested
   * station, so has() and isEmpty() count both.
   */
  private final Map<StationId, ListView> videoListViews;
  private final Map<StationId, VideoListAdapter> videoListAdapters;
  private final Map<StationDescription.Type, BaseAdapter> stationListAdapters;
  private final Map<StationDescription.Type, ListView> stationListViews;
  /**
   * At most one expanded station per nested type; its presence means the type's tab currently
   * shows that station's video list instead of the station list.
   */
  private final Map<StationDescription.Type, StationId> expandedStationMap;
  /**
   * Guards addFooterPromo so each station gets at most one promo footer.
   */
  private final Map<StationId, View> promoViews;

  // The list where we store the order in which types appear in the workspace.
  private final List<StationDescription.Type> typeList;
  /**
   * Filled only in the constructor, so any type other than PLAYLIST and CURATED_PLAYLIST maps to a
   * null title.
   */
  private final Map<StationDescription.Type, String> tabNames;
  /**
   * Loading placeholders inserted by addEmptyTab, waiting for addStationList to replace them in
   * place.
   */
  private final Map<StationDescription.Type, View> emptyTabs;

  public WorkspaceManager(Activity parent, StationService stationService,
      VideoPlayService videoPlayService, YouTubeService youTubeService,
      ScreenStatusService screenStatusService, AsyncLoadService<VideoId, Video> videoService,
      SharedPlaylistContentService sharedPlaylistContentService, Analytics analytics) {
    this.parent = Preconditions.checkNotNull(parent);
    stationsService = stationService;
    this.videoPlayService = videoPlayService;
    youtubeService = youTubeService;
    this.screenStatusService = screenStatusService;
    this.videoService = videoService;
    this.sharedPlaylistContentService = sharedPlaylistContentService;
    this.analytics = analytics;
    // The activity's layout must already contain the tabrow and workspace views, since both are
    // used without null checks from here on.
    tabRow = (TabRow) parent.findViewById(R.id.tabrow);
    workspace = (Workspace) parent.findViewById(R.id.workspace);
    workspace.setTabRow(tabRow);
    workspace.setHapticFeedbackEnabled(true);

    firstItemOffset = parent.getResources().getDimensionPixelOffset(R.dimen.first_list_item_offset);
    videoListViews = new HashMap<StationId, ListView>();
    videoListAdapters = new HashMap<StationId, VideoListAdapter>();
    stationListAdapters = new HashMap<Type, BaseAdapter>();
    stationListViews = new HashMap<Type, ListView>();
    expandedStationMap = new HashMap<StationDescription.Type, StationId>();
    promoViews = new HashMap<StationId, View>();
    typeList = new ArrayList<StationDescription.Type>();
    tabNames = new HashMap<StationDescription.Type, String>();
    emptyTabs = new HashMap<Type, View>();

    tabNames.put(Type.CURATED_PLAYLIST, parent.getResources().getString(R.string.discover));
    tabNames.put(Type.PLAYLIST, parent.getResources().getString(R.string.playlists));
  }

  public void addEmptyTab(StationDescription.Type type) {
    if (typeList.contains(type)) {
      Log.w(LOG_TAG, "Type " + type + " was already found in the workspace."
          + " Will not add an empty tab for it.");
    } else {
      // For types without an entry in tabNames the placeholder gets a null title.
      String tabName = tabNames.get(type);
      // The position is computed before the type is inserted, and the same index is then used for
      // typeList and the workspace so both stay aligned.
      int index = determinePosition(type);
      addToTypeList(index, type);
      LinearLayout loadingView = (LinearLayout) LayoutInflater.from(parent).inflate(
          R.layout.loading, workspace, false);
      addView(tabName, loadingView, index);
      emptyTabs.put(type, loadingView);
    }
  }

  /**
   * Precondition: the station's video list must already exist in videoListViews, since the footer
   * is added to it directly. A second call for the same station is ignored, even with different
   * text or icon.
   */
  public void addFooterPromo(StationId stationId, int stringResId, int iconResId,
      View.OnClickListener onClickListener) {
    if (promoViews.containsKey(stationId)) {
      return;
    }
    ListView view = videoListViews.get(stationId);
    LayoutInflater inflater = LayoutInflater.from(parent);
    LinearLayout promoView = (LinearLayout) inflater.inflate(R.layout.promo, view, false);
    TextView textView = (TextView) promoView.findViewById(R.id.message);
    textView.setText(parent.getResources().getString(stringResId));
    ImageView iconView = (ImageView) promoView.findViewById(R.id.promo_icon);
    iconView.setImageResource(iconResId);
    iconView.setVisibility(View.VISIBLE);
    // A null listener leaves the promo non-clickable.
    if (onClickListener != null) {
      promoView.setOnClickListener(onClickListener);
    }
    // Fills the list's width and takes only the height its content needs.
    promoView.setLayoutParams(new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT,
        LayoutParams.WRAP_CONTENT));
    view.addFooterView(promoView);
    promoViews.put(stationId, promoView);
  }

  /**
   * Reuses the cached playlist ListView when there is one and installs a fresh adapter on it each
   * call, so repeated calls refresh the list rather than adding tabs.
   */
  public void addPlaylists(List<PlaylistDescription> playlists) {
    ListView listView = getStationListView(Type.PLAYLIST);
    PlaylistAdapter playlistAdapter = new PlaylistAdapter(parent, stationsService,
        sharedPlaylistContentService, youtubeService, playlists);
    String playlistsTabTitle = tabNames.get(Type.PLAYLIST);
    // Selecting a playlist records an analytics event and expands it in place.
    playlistAdapter.setPlaylistSelectedListener(createOnPlaylistSelectedListener());
    listView.setAdapter(playlistAdapter);

    stationListAdapters.put(Type.PLAYLIST, playlistAdapter);
    // A tab is inserted only when the list view is not already a workspace child.
    if (indexOf(listView) == -1) {
      int index = determinePosition(StationDescription.Type.PLAYLIST);
      addToTypeList(index, StationDescription.Type.PLAYLIST);
      addView(playlistsTabTitle, listView, index);
    }
    stationListViews.put(Type.PLAYLIST, listView);
  }

  /**
   * Removes a nested type's tab. When a station of that type is expanded, the visible screen is
   * that station's video list, so that view is removed instead and its page loading is cancelled.
   */
  public void removeNestedType(StationDescription.Type type) {
    ListView view = stationListViews.get(type);
    stationListViews.remove(type);
    stationListAdapters.remove(type);
    StationId expandedId = expandedStationMap.get(type);
    if (expandedId != null) {
      // While expanded, the station list view is not in the workspace, so the expanded video list
      // is the one to take out.
      view = videoListViews.remove(expandedId);
      VideoListAdapter expandedAdapter = videoListAdapters.remove(expandedId);
      if (expandedAdapter != null) {
        expandedAdapter.cancelLoadNextPage();
      }
    }
    if (view != null) {
      workspace.removeView(view);
      workspace.updateTabRow();
    }
    expandedStationMap.remove(type);
    // Type is an enum, so this calls remove(Object) and drops the first matching entry rather than
    // an index.
    typeList.remove(type);
  }

  /**
   * Builds or refreshes the station-list tab for a nested type. When a loading placeholder exists,
   * it is swapped in place; otherwise a tab is inserted at the ordered position unless the view is
   * already shown.
   */
  public void addStationList(StationDescription.Type type, List<StationDescription> stationList) {
    ListView stationListView = getStationListView(type);
    StationListAdapter stationListAdapter = new StationListAdapter(parent, stationsService,
        youtubeService, stationList);
    stationListView.setAdapter(stationListAdapter);
    stationListAdapters.put(type, stationListAdapter);
    String tabName = tabNames.get(type);
    stationListView.setOnItemClickListener(createStationItemClickListener(stationList));
    // The adapter itself handles long clicks on station rows.
    stationListView.setOnItemLongClickListener(stationListAdapter);
    if (emptyTabs.containsKey(type)) {
      // The placeholder path skips addView, so the tag has to be set here; typeList already holds
      // the type from addEmptyTab.
      stationListView.setTag(Pair.create(tabName, tabName));
      workspace.replaceView(emptyTabs.get(type), stationListView);
      emptyTabs.remove(type);
    } else {
      if (indexOf(stationListView) == -1) {
        int index = determinePosition(type);
        addToTypeList(index, type);
        addView(tabName, stationListView, index);
      }
    }
    stationListViews.put(type, stationListView);
  }

  /**
   * Ignores nested types and stations that already have a video list, so calling it twice for one
   * station adds one tab.
   */
  public void addTopLevelStation(StationDescription station) {
    if (!NESTED_TYPES.contains(station.getType())
        && !videoListViews.containsKey(station.getId())) {
      // Add station to the workspace.
      int index = determinePosition(station.getType());
      addToTypeList(index, station.getType());

      // Only the search station asks addListView to focus its new tab.
      ListView listView = addListView(index, station.getId(), station.getName(),
          station.getType() == StationDescription.Type.SEARCH);
      listView.setSelector(R.drawable.black);
      attachVideoListAdapter(station, listView);
      // Scroll so that the second item is shown at the first item offset.
      videoListViews.get(station.getId()).setSelectionFromTop(1, firstItemOffset);
    }
  }

  /**
   * Unlike removeAll, this also drops station lists, promos, placeholders and expansion state, and
   * sets the current screen to -1, the value onBackPressed treats as having no tab.
   */
  public void clear() {
    workspace.removeAllViews();
    videoListViews.clear();
    videoListAdapters.clear();
    stationListAdapters.clear();
    stationListViews.clear();
    promoViews.clear();
    typeList.clear();
    emptyTabs.clear();
    expandedStationMap.clear();
    workspace.setCurrentScreen(-1);
    workspace.updateTabRow();
  }

  /**
   * Sets the screen directly and refreshes the tab row, whereas moveToTab goes through
   * snapToScreen. An unknown station yields index -1 from indexOf.
   */
  public void focusTab(StationId stationId) {
    workspace.setCurrentScreen(indexOf(stationId));
    workspace.updateTabRow();
  }

  public int getCurrentScreen() {
    return workspace.getCurrentScreen();
  }

  /**
   * screenIndex must name an existing child carrying a Pair tag. Station-list tabs, placeholders
   * and expanded stations carry a tab title as the first element, which normally is not a known
   * station id, so the result is null for them.
   */
  public StationId getStationForScreen(int screenIndex) {
    Pair<String, String> tag = (Pair<String, String>) workspace.getChildAt(screenIndex).getTag();
    StationId stationId = new StationId(tag.first);
    if (!stationsService.has(stationId)) {
      // The screen does not belong to a known station.
      stationId = null;
    }
    return stationId;
  }

  /**
   * Also true for a nested station while it is expanded, because expansion registers its video
   * list here.
   */
  public boolean has(StationId station) {
    return videoListViews.containsKey(station);
  }

  /**
   * Only video lists count, so a workspace showing just station-list tabs or placeholders reports
   * empty.
   */
  public boolean isEmpty() {
    return videoListViews.isEmpty();
  }

  public void moveToTab(StationId stationId) {
    workspace.snapToScreen(indexOf(stationId));
  }

  public void notifyDataSetChanged() {
    for (VideoListAdapter adapter : videoListAdapters.values()) {
      adapter.notifyDataSetChanged();
    }

    for (BaseAdapter adapter : stationListAdapters.values()) {
      adapter.notifyDataSetChanged();
    }
  }

  /**
   * Returns true only when the current tab is a nested type with an expanded station, which is
   * collapsed back to its station list. For example, with typeList [SEARCH, PLAYLIST], screen 1
   * and a PLAYLIST entry in expandedStationMap, the playlist collapses and true is returned; on
   * any other tab false is returned so the caller can handle back.
   */
  public boolean onBackPressed() {
    int currentTab = workspace.getCurrentScreen();
    boolean handled = false;

    if (currentTab != -1) {
      // Guards against typeList holding fewer entries than the workspace has screens.
      if (currentTab >= typeList.size()) {
        Log.w(LOG_TAG, "The type for tab " + currentTab + " could not be established.");
      } else {
        Type currentTabType = typeList.get(currentTab);
        if (NESTED_TYPES.contains(currentTabType)
            && expandedStationMap.containsKey(currentTabType)) {
          StationId stationId = expandedStationMap.get(currentTabType);
          collapseNestedStation(currentTabType, stationId);
          handled = true;
        }
      }
    }

    return handled;
  }

  public void refreshView(StationId stationId) {
    if (videoListAdapters.containsKey(stationId)) {
      videoListAdapters.get(stationId).refreshView();
    }
  }

  /**
   * Clears the screens, the video lists and typeList, but keeps the cached station list views and
   * adapters, placeholders, expansion state and promos, so later addPlaylists or addStationList
   * calls reuse the cached views.
   */
  public void removeAll() {
    workspace.removeAllViews();
    videoListViews.clear();
    videoListAdapters.clear();
    workspace.updateTabRow();
    typeList.clear();
  }

  public void removeStation(StationId station) {
    ListView view = videoListViews.remove(station);
    // The index must be read before the view leaves the workspace, because indexOf scans workspace
    // children. For an unknown station the view is null, indexOf returns -1, and typeList is left
    // alone.
    int index = indexOf(view);
    if (index >= 0) {
      // remove(int) drops the entry at the screen's position, keeping typeList aligned with the
      // children.
      typeList.remove(index);
    }

    if (view != null) {
      workspace.removeView(view);
      videoListViews.remove(station);
    }

    // Cancels any pending page load for the removed station's adapter.
    VideoListAdapter workspaceAdapter = videoListAdapters.remove(station);
    if (workspaceAdapter != null) {
      workspaceAdapter.cancelLoadNextPage();
    }
    workspace.updateTabRow();
  }

  /**
   * A nested station has no tab of its own, so the tab row is marked by its type's tab title and
   * the station list adapter is refreshed. Any other station is marked by its id string, and null
   * clears the mark.
   */
  public void setCurrentlyPlayingStation(StationId station) {
    if (stationsService.hasContentService(station)) {
      StationDescription description = stationsService.get(station);
      if (NESTED_TYPES.contains(description.getType())) {
        tabRow.setCurrentlyPlaying(tabNames.get(description.getType()));
        // Update the view.
        BaseAdapter baseAdapter = stationListAdapters.get(description.getType());
        if (baseAdapter != null) {
          baseAdapter.notifyDataSetChanged();
        }
        // Do not propagate outside.
        return;
      }
    }

    // Fall back to calling the tab row's function on the screen identified as the station's id
    // or nullify it if station is null.
    tabRow.setCurrentlyPlaying(station != null ? station.toString() : null);
  }

  public void setVisibility(int visibility) {
    tabRow.setVisibility(visibility);
    workspace.setVisibility(visibility);
  }

  public void showLoadingMessage(StationId stationId) {
    if (videoListAdapters.containsKey(stationId)) {
      videoListAdapters.get(stationId).showStatusMessage(R.string.loading);
    }
  }

  /**
   * Only affects a type still showing its loading placeholder: the loading text is replaced with
   * the given string and the progress bar is hidden. Once addStationList has replaced the
   * placeholder, this does nothing.
   */
  public void showMessage(Type type, int stringResId) {
    if (emptyTabs.containsKey(type)) {
      View temporaryView = emptyTabs.get(type);
      TextView textView = (TextView) temporaryView.findViewById(R.id.message);
      textView.setText(parent.getResources().getString(stringResId));
      temporaryView.findViewById(R.id.progressbar).setVisibility(View.GONE);
    }
  }

  /**
   * Rewrites the tag only when the title actually changed, so the tab row is refreshed only on a
   * real change. The tag's first element is set to the station id.
   */
  public void updateStationTitle(StationId stationId, String title) {
    if (videoListViews.containsKey(stationId)) {
      ListView listView = videoListViews.get(stationId);
      if (listView != null) {
        Pair<String, String> tag = (Pair<String, String>) listView.getTag();
        if (!tag.second.equals(title)) {
          listView.setTag(Pair.create(stationId.toString(), title));
          workspace.updateTabRow();
        }
      }
    }
  }

  /**
   * Returns the cached list for the station if there is one; otherwise it creates, tags, registers
   * and inserts a new list. An index of -1 makes ViewGroup.addView append, matching addToTypeList.
   */
  private synchronized ListView addListView(int stationIndex, StationId stationId,
      String stationName, boolean focusTab) {
    ListView videoListView;
    if (videoListViews.containsKey(stationId)) {
      videoListView = videoListViews.get(stationId);
    } else {
      videoListView =  new ListView(parent, null);
      videoListView.setDivider(null);
      videoListView.setDividerHeight(0); // Remove spacing between elements.
      videoListView.setTag(Pair.create(stationId.toString(), stationName));
      videoListViews.put(stationId, videoListView);
      videoListView.setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT,
          LayoutParams.MATCH_PARENT));
      workspace.addView(videoListView, stationIndex);
      // The stationIndex > 0 check excludes both an appended tab (-1) and the first position, so
      // only a search tab inserted after the first screen is focused.
      if (focusTab && stationIndex > 0) {
        tabRow.focusTab(stationIndex, false);
        workspace.setCurrentScreen(stationIndex);
      }
      workspace.updateTabRow();
      if (!focusTab) {
        workspace.setCurrentScreen(workspace.getCurrentScreen());
      }
    }
    return videoListView;
  }

  /**
   * -1 means append, the same convention ViewGroup.addView uses, so typeList entry i and workspace
   * child i keep naming the same screen.
   */
  private void addToTypeList(int index, StationDescription.Type type) {
    if (index >= 0) {
      typeList.add(index, type);
    } else {
      typeList.add(type);
    }
  }

  /**
   * The tag is (title, title), so getStationForScreen finds no station id in screens added this
   * way.
   */
  private void addView(String title, View view, int index) {
    view.setTag(Pair.create(title, title));
    workspace.addView(view, index);
    workspace.updateTabRow();
  }

  /**
   * Reuses the station's cached adapter if present, keeping its loaded content. Otherwise it
   * builds one with a status footer, which needs stationsService to provide a content service for
   * the station. init runs only after the adapter is attached and registered.
   */
  private VideoListAdapter attachVideoListAdapter(StationDescription station, ListView listView) {
    VideoListAdapter adapter;
    if (videoListAdapters.containsKey(station.getId())) {
      adapter = videoListAdapters.get(station.getId());
      listView.setAdapter(adapter);
    } else {
      StatusHelper statusHelper = StatusHelper.createListViewFooter(parent,
          Preconditions.checkNotNull(listView));
      adapter = new VideoListAdapter(parent, null, statusHelper,
          station, screenStatusService,
          stationsService.getContentService(station.getId()),
          sharedPlaylistContentService,
          videoPlayService, videoService, analytics);
      listView.setAdapter(adapter);
      // The adapter also receives the list's scroll events.
      listView.setOnScrollListener(adapter);
      videoListAdapters.put(station.getId(), adapter);
      statusHelper.init();
    }
    return adapter;
  }

  /**
   * Inflates the header row shown above an expanded station's videos; expandNestedStation wires
   * its close button.
   */
  private View createExpandedStationHeaderView(String stationName, ListView videoListView) {
    LayoutInflater inflater = LayoutInflater.from(parent);
    View headerView = inflater.inflate(R.layout.expanded_station_header, videoListView, false);
    TextView stationTitle =  (TextView) headerView.findViewById(R.id.station_title);
    stationTitle.setText(stationName);
    return headerView;
  }

  /**
   * Reverses expandNestedStation. It assumes the station is currently expanded and that its
   * adapter and its type's station list adapter exist, since both are dereferenced without checks.
   */
  private void collapseNestedStation(Type stationType, StationId stationId) {
    ListView oldView = videoListViews.get(stationId);
    ListView stationListView = stationListViews.get(stationType);
    // Normally the station list is out of the workspace while a station is expanded. If it is
    // already present, the expanded view is only removed so the list does not appear twice.
    if (workspace.indexOfChild(stationListView) >= 0) {
      Log.w(LOG_TAG, "List view for type " +  stationType + " was already in the workspace");
      if (workspace.indexOfChild(oldView) >= 0) {
        Log.w(LOG_TAG, "The station  " + stationId + " was there as well.");
        workspace.removeView(oldView);
      }
    } else {
      // Swapping in place keeps the screen index, so the typeList entry for this type remains
      // correct.
      workspace.replaceView(oldView, stationListView);
    }
    workspace.updateTabRow();
    VideoListAdapter adapter = videoListAdapters.remove(stationId);
    adapter.cancelLoadNextPage();
    videoListViews.remove(stationId);
    expandedStationMap.remove(stationType);
    BaseAdapter stationListAdapter = stationListAdapters.get(stationType);
    // Refreshing the station list redraws it once it is back on screen.
    stationListAdapter.notifyDataSetChanged();
  }

  private View.OnClickListener createOnCloseListener(final StationDescription station) {
    return new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        collapseNestedStation(station.getType(), station.getId());
      }
    };
  }

  private OnPlaylistSelectedListener createOnPlaylistSelectedListener() {
    return new OnPlaylistSelectedListener() {
      @Override
      public void onPlaylistSelected(PlaylistDescription selected) {
        analytics.trackEvent(Event.STATION_ITEM_CLICK, selected);
        expandNestedStation(selected);
      }
    };
  }

  /**
   * The station list is captured when the listener is made; addStationList installs a new listener
   * each time it is called.
   */
  private OnItemClickListener createStationItemClickListener(
      final List<? extends StationDescription> stationList) {
    return new OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Clicks at positions past the captured list are logged and ignored.
        if (position >= stationList.size()) {
          Log.w(LOG_TAG, "On item click called for a position out of range");
          return;
        }
        StationDescription station = stationList.get(position);
        analytics.trackEvent(Event.STATION_ITEM_CLICK, station);
        expandNestedStation(station);
      }
    };
  }

  /**
   * The returned view is neither in the workspace nor in any map; the caller must place and
   * register it.
   */
  private ListView createVideoListView(String tabTitle) {
    ListView videoListView = new ListView(parent, null);
    videoListView.setDivider(null);
    videoListView.setDividerHeight(0); // Remove spacing between elements.
    videoListView.setTag(Pair.create(tabTitle, tabTitle));
    return videoListView;
  }

  /**
   * Finds the first screen whose type comes later in STATION_ORDER, or returns -1 to append. With
   * typeList [SEARCH, SUBSCRIPTIONS, CURATED_PLAYLIST], PLAYLIST (order 3) is below the last entry
   * (order 4), and the scan stops at CURATED_PLAYLIST, giving 2. STANDARD_FEED (order 5) is not
   * below 4 and gets -1, as does a type equal to the last one.
   */
  private int determinePosition(Type type) {
    if (typeList.isEmpty()) {
      return -1;
    }
    int newStationOrderIndex = STATION_ORDER.indexOf(type);
    if (newStationOrderIndex < 0) {
      return -1;
    }
    // If the last type is missing from STATION_ORDER this is -1, no new index is smaller, and the
    // new tab is appended.
    int lastStationOrderIndex = STATION_ORDER.indexOf(typeList.get(typeList.size() - 1));
    if (newStationOrderIndex < lastStationOrderIndex) {
      for (int i = 0 ; i < typeList.size(); i++) {
        if (STATION_ORDER.indexOf(typeList.get(i)) > newStationOrderIndex) {
          return i;
        }
      }
    }
    return -1;
  }

  /**
   * Replaces the type's tab with a video list for the station, headed by its name and a close
   * button. Only types with a tab name, which the constructor gives to PLAYLIST and
   * CURATED_PLAYLIST, also pass this check; other types only log a warning and return null.
   */
  private ListView expandNestedStation(StationDescription station) {
    StationDescription.Type type = station.getType();
    ListView videoListView;
    if (tabNames.containsKey(type) && stationListViews.containsKey(type)
        && stationListAdapters.containsKey(type)) {
      String tabTitle = tabNames.get(type);
      ListView view = stationListViews.get(type);
      BaseAdapter adapter = stationListAdapters.get(type);
      videoListView = createVideoListView(tabTitle);
      View headerView = createExpandedStationHeaderView(station.getName(), videoListView);
      videoListView.addHeaderView(headerView);
      // This is whatever currently fills the tab: the station list, or the video list of a station
      // expanded earlier.
      ListView oldView = getViewForNestedType(type);
      workspace.replaceView(oldView, videoListView);
      expandedStationMap.put(type, station.getId());
      videoListViews.put(station.getId(), videoListView);
      VideoListAdapter videoListAdapter = attachVideoListAdapter(station, videoListView);
      headerView.findViewById(R.id.close).setOnClickListener(createOnCloseListener(station));
      // Resumes loading on the adapter, since it may be a cached one that was suspended.
      videoListAdapter.setLoadingSuspended(false);
      // Shows "loading" while more pages remain, and the no-playable-videos message when nothing
      // was loaded and no pages are left.
      if (stationsService.hasContentService(station.getId())) {
        StationContentService contentService = stationsService.getContentService(station.getId());
        if (contentService.hasNextPage()) {
          videoListAdapter.showStatusMessage(R.string.loading);
        } else if (contentService.list().isEmpty()) {
          videoListAdapter.showNoPlayableVideosMessage();
        }
      }
    } else {
      Log.w(LOG_TAG, "The station list for type " + type
          + " has not been initialized properly. Will not expand station" + station);
      videoListView = null;
    }
    return videoListView;
  }

  /**
   * A newly created view is not cached here; callers put it into stationListViews themselves.
   */
  private ListView getStationListView(StationDescription.Type type) {
    ListView listView;
    if (stationListViews.containsKey(type)) {
      listView = stationListViews.get(type);
    } else {
      listView = new ListView(parent);
      listView.setDivider(null);
      listView.setSelector(R.drawable.focus);
    }
    return listView;
  }

  /**
   * Returns the view currently shown for a nested type's tab, or null for a top-level type.
   */
  private ListView getViewForNestedType(StationDescription.Type type) {
    if (!NESTED_TYPES.contains(type)) {
      return null;
    } else {
      ListView oldView;
      if (expandedStationMap.containsKey(type)) {
        oldView = videoListViews.get(expandedStationMap.get(type));
      } else {
        oldView = stationListViews.get(type);
      }
      return oldView;
    }
  }

  /**
   * A nested station is found through its type's position in typeList, because its tab holds
   * either the station list or an expanded video list. A top-level station is found by locating
   * its view among the workspace children. Stations unknown to stationsService give -1.
   */
  private int indexOf(StationId stationId) {
    int index = -1;
    if (stationsService.has(stationId)) {
      StationDescription description = stationsService.get(stationId);
      if (NESTED_TYPES.contains(description.getType())) {
        index = typeList.indexOf(description.getType());
      } else if (videoListViews.containsKey(stationId)) {
        ListView view = videoListViews.get(stationId);
        index = indexOf(view);
      }
    }
    return index;
  }

  /**
   * A linear scan over workspace children; a null or detached view gives -1.
   */
  private int indexOf(View view) {
    int index;
    for (index = 0; index < workspace.getChildCount(); index++) {
      if (workspace.getChildAt(index).equals(view)) {
        return index;
      }
    }
    return -1;
  }
}
