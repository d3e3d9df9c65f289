/*
 * Builds the list shown for the video now playing: a topics section, a related-videos station and
 * a more-from-uploader station, all in one MultiSectionAdapter set on the given ListView.
 * refreshSection rebuilds only when the play state holds a valid video other than the one last
 * shown. Each section is added first and filled later by async loads whose listeners hide the
 * loading message and enable, disable or refresh sections. Station ids used by the current list go
 * into stationSet, which getStations exposes. Loaded topic snippets also start background topic
 * loads whose results are ignored.
 */
package com.google.android.ytremote;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.view.View;
import android.widget.ListView;

import com.google.android.youtube.utils.Distance;
import com.google.android.ytremote.adapter.MultiSectionAdapter;
import com.google.android.ytremote.adapter.SectionDelimiterHelper;
import com.google.android.ytremote.adapter.TopicListAdapter;
import com.google.android.ytremote.adapter.VideoListAdapter;
import com.google.android.ytremote.backend.SharedPlaylistContentService;
import com.google.android.ytremote.backend.logic.AsyncLoadService;
import com.google.android.ytremote.backend.logic.StationService;
import com.google.android.ytremote.backend.util.RcAsyncTask;
import com.google.android.ytremote.logic.VideoPlayService;
import com.google.android.ytremote.model.PlayState;
import com.google.android.ytremote.model.StationDescription;
import com.google.android.ytremote.model.StationId;
import com.google.android.ytremote.model.TopicRequest;
import com.google.android.ytremote.model.TopicSnippetsRequest;
import com.google.android.ytremote.model.Username;
import com.google.android.ytremote.model.Video;
import com.google.android.ytremote.model.VideoId;
import com.google.android.ytremote.model.topic.Topic;
import com.google.android.ytremote.model.topic.TopicSnippet;
import com.google.android.ytremote.task.RetrieveStationContentTask;

import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * This class is about making list adapter to represent information about each
 * topic section.
 */
public class TopicSectionHelper {

  /**
   * The play state last rendered. It is null until the first rebuild and is compared by video in
   * isSameVideo to avoid rebuilding for the same video.
   */
  private PlayState displayedState;
  private final Activity parentActivity;
  private final ListView topicList;
  private final YtRemoteApplication app;
  /**
   * When true, station rows use the minimal_video_item layout and the flag is passed on to each
   * VideoListAdapter.
   */
  private boolean useMinimalItems;

  /**
   * Cleared at the start of every rebuild, so it holds only the stations of the list now shown.
   */
  private final Set<StationId> stationSet;
  private final StationService stationService;
  private final VideoPlayService videoPlayService;
  private final SharedPlaylistContentService sharedPlaylistContentService;
  private final AsyncLoadService<TopicSnippetsRequest, List<TopicSnippet>> topicSnippetsService;
  private final AsyncLoadService<TopicRequest, Topic> topicService;

  private final SectionDelimiterHelper sectionDelimiterHelper;

  /**
   * One shared listener for all precache loads. Both callbacks do nothing.
   */
  private final AsyncLoadService.Listener<TopicRequest, Topic> topicLoadListener;
  /**
   * Read once at construction and reused for every precache request.
   */
  private final Location location;
  private final int minimalItemThreshold;

  public TopicSectionHelper(Activity parentActivity, ListView topicList, boolean useMinimalItems) {
    this.parentActivity = parentActivity;
    this.topicList = topicList;
    app = (YtRemoteApplication) parentActivity.getApplication();
    this.useMinimalItems = useMinimalItems;

    videoPlayService = app.getVideoPlayService();
    stationService = app.getStationService();
    topicService = app.getTopicService();
    topicSnippetsService = app.getTopicSnippetService();
    sharedPlaylistContentService = app.getSharedPlaylistContentService();

    sectionDelimiterHelper = new SectionDelimiterHelper(parentActivity);
    topicLoadListener = noOpTopicLoadListner();
    stationSet = new HashSet<StationId>();
    // The location is not updated later, so every precache request sends this same value.
    location = Distance.getLastKnownLocation(parentActivity);
    minimalItemThreshold =
        parentActivity.getResources().getDimensionPixelSize(R.dimen.topic_section_video_threshold);
  }

  public Set<StationId> getStations() {
    return stationSet;
  }

  /**
   * Refresh the section base on play state. Changes the list view's adapter.
   */
  public void refreshSection() {
    // The promo view is hidden on every call, even when no rebuild follows.
    View promo = parentActivity.findViewById(R.id.promo_topics);
    if (promo != null) {
      promo.setVisibility(View.GONE);
    }
    PlayState newState = videoPlayService.getPlayState();
    // The list is rebuilt only for a valid video that differs from the one shown. Repeated calls
    // while the same video plays leave the current adapter and its loaded sections in place.
    if (videoPlayService.isValidPlayStateVideo(newState) && !isSameVideo(displayedState, newState)) {
      displayedState = newState;
      // The full Video, which supplies id, title and author, comes from the shared playlist
      // content service keyed by the play state's video.
      Video video = sharedPlaylistContentService.get(newState.getVideo());
      // Only display loading message if this is a new video.
      parentActivity.findViewById(R.id.loading_message_layout).setVisibility(View.VISIBLE);
      MultiSectionAdapter adapter = buildListAdapter(video);
      topicList.setAdapter(adapter);
      adapter.notifyDataSetChanged();

      topicList.setOnItemClickListener(adapter);
      topicList.setDivider(null);
      topicList.setSelector(R.drawable.black);
    }
  }

  private void addMoreFromUploader(Username uploader, MultiSectionAdapter adapter) {
    // A null author adds no section, and a null result from addChannelStation adds none either.
    if (uploader != null) {
      // The formatted uploader string serves as both the station name and the section header.
      String name = parentActivity.getResources().getString(R.string.more_from_uploader,
          uploader.toString());

      StationDescription moreFromUploader = stationService.addChannelStation(uploader, name);
      if (moreFromUploader != null) {
        addStation(moreFromUploader, name, adapter);
      }
    }

  }

  private void addRelatedStation(Video newVideo, MultiSectionAdapter adapter) {
    StationDescription related =
        stationService.addRelated(newVideo.getId(), newVideo.getTitle());
    if (related != null) {
      addStation(related, parentActivity.getResources().getString(R.string.related_videos),
          adapter);
    }
  }

  private void addStation(StationDescription station, String header,
      MultiSectionAdapter adapter) {
    // The id is recorded before loading, so getStations includes it even if the section is later
    // disabled.
    stationSet.add(station.getId());

    // Zero is passed as the layout when minimal items are off.
    int viewLayout = 0;
    if (useMinimalItems) {
      viewLayout = R.layout.minimal_video_item;
    }
    VideoListAdapter relatedAdapter =
        new VideoListAdapter(parentActivity, adapter, null, station,
            Integer.valueOf(3), app.getScreenStatusService(),
            app.getStationService().getContentService(station.getId()),
            app.getSharedPlaylistContentService(), app.getVideoPlayService(), app.getVideoService(),
            app.getAnalytics(), useMinimalItems, viewLayout, minimalItemThreshold);
    // The footer's "see more" link opens StationActivity for this station.
    View relatedFooter =
        sectionDelimiterHelper.createFooterView(R.layout.section_footer_black, parentActivity
            .getResources().getString(R.string.see_more_videos), createSeeMoreListener(station));
    adapter.addSection(
        relatedAdapter,
        sectionDelimiterHelper.getHeaderView(header, R.drawable.sub_title_background,
            R.color.white_text), relatedFooter, true);
    // Loading starts only after the section is in the adapter, because the listener may disable
    // that section.
    asyncLoadStationContent(station, relatedAdapter, adapter);
  }



  private void addTopicSnippets(VideoId id, MultiSectionAdapter adapter) {
    TopicListAdapter topicsAdapter = new TopicListAdapter(parentActivity, adapter, null);
    View topicsHeader =
        sectionDelimiterHelper.getHeaderView(parentActivity.getResources().getString(R.string.topics),
            R.drawable.sub_title_background, R.color.white_text);
    // The topics section has no footer and starts empty. Its snippet listener enables it only when
    // at least one snippet arrives.
    adapter.addSection(topicsAdapter, topicsHeader, null, false);

    topicSnippetsService.asyncLoad(new TopicSnippetsRequest(id, Locale.getDefault().getLanguage()),
        RcAsyncTask.Priority.HIGH, createTopicSnippetLoadListener(id, topicsAdapter, adapter));
  }

  /**
   * Asynchronously loads station content, then refreshes the station's section
   * or disables it when there is nothing to show.
   */
  private void asyncLoadStationContent(StationDescription stationDescription,
      final VideoListAdapter adapter, final MultiSectionAdapter multiSectionAdapter) {
    new RetrieveStationContentTask(stationDescription, RcAsyncTask.Priority.HIGH, stationService,
        new RetrieveStationContentTask.Listener() {

          @Override
          public void onStationContentLoaded(List<Video> videos, StationDescription station) {
            parentActivity.findViewById(R.id.loading_message_layout).setVisibility(View.GONE);
            // The section is removed only when the new content is unusable (null or empty list, or
            // no content service) and the station's content service holds no videos yet. For
            // example, an empty result while the content service already lists 5 videos still
            // refreshes the view.
            if (!isValidContent(station, videos) && !isAlreadyLoaded(station)) {
              // Won't show any content, so just remove the
              // section from the rendering
              multiSectionAdapter.setSectionEnabled(adapter, false);
              multiSectionAdapter.notifyDataSetChanged();
            } else {
              adapter.refreshView();
            }
          }
        }).executeSerial();
  }

  private MultiSectionAdapter buildListAdapter(Video video) {
    MultiSectionAdapter adapter = new MultiSectionAdapter();

    // The set is cleared before sections are added, so ids from the previous video do not linger.
    stationSet.clear();
    // Sections appear in call order: topics, then related videos, then more from the uploader.
    addTopicSnippets(video.getId(), adapter);
    addRelatedStation(video, adapter);
    addMoreFromUploader(video.getAuthor(), adapter);

    return adapter;
  }

  private View.OnClickListener createSeeMoreListener(final StationDescription stationDescription) {
    return new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Intent i =
            new Intent(parentActivity.getApplicationContext(), StationActivity.class);
        // The station is identified to StationActivity only by its id string in the "stationId"
        // extra.
        i.putExtra("stationId", stationDescription.getId().toString());
        parentActivity.startActivity(i);
      }
    };
  }

  private AsyncLoadService.Listener<TopicSnippetsRequest, List<TopicSnippet>> createTopicSnippetLoadListener(
      final VideoId toLoadFor, final TopicListAdapter topicSnippetListAdapter,
      final MultiSectionAdapter topicAdapter) {
    return new AsyncLoadService.Listener<TopicSnippetsRequest, List<TopicSnippet>>() {
      @Override
      public void onSuccess(List<TopicSnippet> snippets) {
        PlayState state = videoPlayService.getPlayState();
        // Snippets are shown only if their video is still playing. A late result for a previous
        // video leaves the current list alone but is still precached below.
        if (state != null && toLoadFor.equals(state.getVideo())) {
          parentActivity.findViewById(R.id.loading_message_layout).setVisibility(View.GONE);
          // Disabling the section when the list is empty also hides its header.
          topicAdapter.setSectionEnabled(topicSnippetListAdapter, snippets.size() > 0);
          topicAdapter.notifyDataSetChanged();
          topicSnippetListAdapter.setItems(snippets);
          topicSnippetListAdapter.notifyDataSetChanged();
        }
        precacheTopics(snippets);
      }

      @Override
      public void onError(TopicSnippetsRequest key) {
        // don't care - just won't see those
      }
    };
  }

  private boolean isAlreadyLoaded(StationDescription station) {
    // True only when a content service exists for the station and its list is not empty.
    return stationService.hasContentService(station.getId())
        && !stationService.getContentService(station.getId()).list().isEmpty();
  }

  private boolean isSameVideo(PlayState old, PlayState newState) {
    // False when nothing has been shown yet or the old state had no video, so the first valid
    // state always triggers a rebuild.
    return old != null && old.getVideo() != null && old.getVideo().equals(newState.getVideo());
  }


  private boolean isValidContent(StationDescription station, List<Video> videos) {
    // Content counts only if the list is not null and not empty and the station has a content
    // service.
    return videos != null && !videos.isEmpty()
        && stationService.hasContentService(station.getId());
  }

  private AsyncLoadService.Listener<TopicRequest, Topic> noOpTopicLoadListner() {
    return new AsyncLoadService.Listener<TopicRequest, Topic>() {


      @Override
      public void onSuccess(Topic result) {
        // no-op
      }

      @Override
      public void onError(TopicRequest key) {
        // no-op
      }


    };
  }

  private void precacheTopics(List<TopicSnippet> topics) {
    // One topic request is made per snippet at normal priority, below the high priority used for
    // visible content. The results go to the no-op listener.
    for (TopicSnippet snippet : topics) {
      topicService.asyncLoad(
          new TopicRequest(snippet.getId(), Locale.getDefault().getLanguage(), app
              .getCountryService().getCountry(), location), RcAsyncTask.Priority.NORMAL,
          topicLoadListener);
    }
  }
}
