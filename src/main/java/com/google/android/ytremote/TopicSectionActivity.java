/*
 * Shows a single section of one topic as a list. onStart reads the "topicId" and "section" extras
 * and finishes if either is missing. It skips the load when the topic already held has the same
 * id, and otherwise requests the topic asynchronously at high priority with the device language,
 * country and last known location. On success the topic is stored and displaySection fills the
 * ListView from an adapter built for that one section. On error it shows a toast and finishes.
 */
package com.google.android.ytremote;

import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;
import android.widget.ListView;

import com.google.android.youtube.utils.Distance;
import com.google.android.ytremote.adapter.DetourAdapterBuilder;
import com.google.android.ytremote.adapter.MultiSectionAdapter;
import com.google.android.ytremote.backend.logic.AsyncLoadService;
import com.google.android.ytremote.backend.util.RcAsyncTask;
import com.google.android.ytremote.model.TopicId;
import com.google.android.ytremote.model.TopicRequest;
import com.google.android.ytremote.model.topic.Topic;
import com.google.android.ytremote.model.topic.TopicSection;

import java.util.Locale;

public class TopicSectionActivity extends BaseActivity {

  private YtRemoteApplication app;

  private static final String LOG_TAG = DetourActivity.class.getCanonicalName();
  private AsyncLoadService<TopicRequest, Topic> topicService;
  /**
   * Taken from the last known location on each onStart that gets past the same-topic check, and
   * sent with the topic request.
   */
  private Location location;
  /**
   * The last loaded topic. It outlives onStop, so a later onStart for the same id keeps the list
   * already shown.
   */
  private Topic detoursTopic;


  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.station_activity);
    app = (YtRemoteApplication) getApplication();
    topicService = app.getTopicService();
  }

  @Override
  protected void onStart() {
    super.onStart();

    Intent i = getIntent();
    String paramEntityId = i.getExtras().getString("topicId");
    if (paramEntityId == null) {
      Log.w(LOG_TAG, "Warning - no entity id to load; doing exactly nothing");
      finish();
      return;
    }
    final TopicId topicId = new TopicId(paramEntityId);

    String sectionName = i.getExtras().getString("section");
    if (sectionName == null) {
      Log.w(LOG_TAG, "Warning - no section to load; doing exactly nothing");
      finish();
      return;
    }
    // A name that matches no TopicSection constant makes valueOf throw IllegalArgumentException.
    final TopicSection section = TopicSection.valueOf(sectionName);

    // Only the topic id is compared, not the section, so a second onStart on this instance with
    // the same id and another section still shows the earlier list.
    if (detoursTopic != null && detoursTopic.getId().equals(topicId)) {
      Log.w(LOG_TAG, "Same topic id, will not dispaly it again");
      return;
    }
    location = Distance.getLastKnownLocation(this);

    TopicRequest param = new TopicRequest(topicId, Locale.getDefault().getLanguage(),
        app.getCountryService().getCountry(), location);
    AsyncLoadService.Listener<TopicRequest, Topic> listener =
        new AsyncLoadService.Listener<TopicRequest, Topic>() {

      @Override
      public void onError(TopicRequest key) {
        // On load failure the user gets a toast and the activity closes, since there is nothing to
        // show.
        toasts.showMiddleToast(R.string.error_loading_topic, -1);
        finish();
      }

      @Override
      public void onSuccess(Topic result) {
        detoursTopic = result;
        displaySection(detoursTopic, section);
        analytics.trackPage(TopicSectionActivity.this.getClass().getSimpleName() + "/"
            + detoursTopic.getName());
      }
    };

    topicService.asyncLoad(param, RcAsyncTask.Priority.HIGH, listener);
  }


  protected void displaySection(Topic detourTopics, TopicSection section) {
    ListView topicList = (ListView) findViewById(R.id.topic);
    // A null divider plus zero height removes all separators between rows.
    topicList.setDivider(null);
    topicList.setDividerHeight(0);

    MultiSectionAdapter adapter = buildAdapter(detourTopics, section);
    topicList.setAdapter(adapter);
    // The adapter also handles item clicks, so rows dispatch through the same object that built
    // them.
    topicList.setOnItemClickListener(adapter);
    topicList.setSelector(R.drawable.black);
  }

  private MultiSectionAdapter buildAdapter(Topic detourTopics, TopicSection section) {
    DetourAdapterBuilder builder = new DetourAdapterBuilder(this, detourTopics, Integer.MAX_VALUE);
    // Exactly one builder section is added per request, and a value with no case here adds nothing
    // before build.
    switch (section) {
      case ARTISTS:
        builder.addArtists();
        break;
      case INFLUENCED_BY:
        builder.addInfluences();
        break;
      case ALBUMS:
        builder.addAlbums();
        break;
      case MOVIES:
        builder.addMovies();
        break;
      case TV:
        builder.addTvShows();
        break;
      case CAST:
        builder.addCast();
        break;
      case FILMING_LOCATIONS:
        builder.addFilmingLocations();
        break;
      case RELATED_VIDEOS:
        builder.addRelatedVideos();
        break;
      case AWARDS:
        builder.addAwards();
        break;
      case CREATORS:
        builder.addCreators();
        break;
      case MEMBERS:
        builder.addMembers();
        break;
    }

    return builder.build();
  }
}
