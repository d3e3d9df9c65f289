/*
 * Assembles the scrollable detail page for one topic as a single MultiSectionAdapter, built from
 * one section per kind of related content. Each add method checks the topic's TopicType and
 * whether its data is present, then builds a section adapter with an optional header and footer
 * view and passes them to addSection. The add methods return the builder, so they can be chained,
 * and the call order is the order in which addSection receives the sections. Each section adapter
 * is given the same detourAdapter as its parent. build() returns that shared adapter.
 */
package com.google.android.ytremote.adapter;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.location.Location;
import android.net.Uri;
import android.view.View;
import android.view.View.OnClickListener;

import com.google.android.ytremote.R;
import com.google.android.ytremote.TopicSectionActivity;
import com.google.android.ytremote.YtRemoteApplication;
import com.google.android.ytremote.backend.logic.StationContentService;
import com.google.android.ytremote.backend.station.UrlBuilder;
import com.google.android.ytremote.backend.util.RcAsyncTask;
import com.google.android.ytremote.model.StationDescription;
import com.google.android.ytremote.model.Tweet;
import com.google.android.ytremote.model.Username;
import com.google.android.ytremote.model.VideoId;
import com.google.android.ytremote.model.topic.Actor;
import com.google.android.ytremote.model.topic.Album;
import com.google.android.ytremote.model.topic.Artist;
import com.google.android.ytremote.model.topic.Band;
import com.google.android.ytremote.model.topic.Director;
import com.google.android.ytremote.model.topic.FilmingLocationSnippet;
import com.google.android.ytremote.model.topic.Movie;
import com.google.android.ytremote.model.topic.MovieAward;
import com.google.android.ytremote.model.topic.MovieSnippet;
import com.google.android.ytremote.model.topic.RoleSnippet;
import com.google.android.ytremote.model.topic.Song;
import com.google.android.ytremote.model.topic.Topic;
import com.google.android.ytremote.model.topic.TopicSection;
import com.google.android.ytremote.model.topic.TopicSnippet;
import com.google.android.ytremote.model.topic.TopicType;
import com.google.android.ytremote.model.topic.TrackSnippet;
import com.google.android.ytremote.model.topic.TvEpisode;
import com.google.android.ytremote.model.topic.TvShow;
import com.google.android.ytremote.model.topic.TvShowSnippet;

import java.util.ArrayList;
import java.util.List;

public class DetourAdapterBuilder {

  private final Activity activity;
  private final YtRemoteApplication app;
  private final Topic entity;
  private final MultiSectionAdapter detourAdapter;
  private final SectionDelimiterHelper sectionDelimiterHelper;
  private final Resources resources;

  /**
   * Limits how many items a capped section is given. It is also the threshold that
   * createFooterView compares list sizes against. Integer.MAX_VALUE means no cap, and addMovies
   * and addTvShows then pick their unqualified header strings.
   */
  private final Integer maxSectionSize;

  /**
   * Reads the application, resources and delimiter helper from the activity once, so every add
   * method uses the same services. It creates the one MultiSectionAdapter that all sections are
   * added to.
   */
  public DetourAdapterBuilder(Activity activity, Topic entity, Integer maxSectionSize) {
    this.activity = activity;
    this.entity = entity;
    app = (YtRemoteApplication) activity.getApplication();
    sectionDelimiterHelper = new SectionDelimiterHelper(activity);
    resources = activity.getResources();
    detourAdapter = new MultiSectionAdapter();
    this.maxSectionSize = maxSectionSize;
  }

  /***************************************************************************
   * ADD SUMMARY AT THE TOP
   ***************************************************************************/
  public DetourAdapterBuilder addSummary() {
    // The summary section always gets a main header with the topic name and has no footer. Unlike
    // the movie and TV summaries, it is added without any type check.
    SummaryAdapter summaryAdapter = new SummaryAdapter(activity, detourAdapter, entity);
    detourAdapter.addSection(summaryAdapter,
        sectionDelimiterHelper.getMainSectionHeaderView(entity.getName()), null);
    return this;
  }

  /***************************************************************************
   * ADD RELATED VIDEOS
   ***************************************************************************/
  public DetourAdapterBuilder addRelatedVideos() {
    return addRelatedVideos(false, 0, 0);
  }

  public DetourAdapterBuilder addRelatedVideos(boolean useMinimalItems, int thresholdValue,
      int customLayoutResId) {
    // A topic with a null or empty related-video list adds nothing, so no station is registered
    // with the station service.
    if (entity.getRelatedVideos() == null || entity.getRelatedVideos().isEmpty()) {
      return this;
    }
    // Registers the related videos as a station under a localized title built from the topic name.
    // The station's id is then used to fetch the content service that the list adapter plays from.
    StationDescription station =
        app.getStationService().addEntityStation(entity.getRelatedVideos(),
            resources.getString(R.string.videos_about, entity.getName()));

    // Passes useMinimalItems, customLayoutResId and thresholdValue through unchanged. The
    // no-argument overload passes false, 0 and 0.
    VideoListAdapter playlistAdapter =
        new VideoListAdapter(activity,
            detourAdapter,
            null,
            station,
            maxSectionSize,
            app.getScreenStatusService(),
            app.getStationService().getContentService(station.getId()),
            app.getSharedPlaylistContentService(),
            app.getVideoPlayService(),
            app.getVideoService(),
            app.getAnalytics(),
            useMinimalItems,
            customLayoutResId,
            thresholdValue);
    // The footer exists only when the related-video count exceeds maxSectionSize. With a cap of 4
    // and 6 videos, it links to the RELATED_VIDEOS section page; with 4 videos it is null.
    View footerView =
        createFooterView(TopicSection.RELATED_VIDEOS, entity.getRelatedVideos(),
            maxSectionSize, R.layout.section_footer_no_stripes, R.string.see_more_videos);
    detourAdapter.addSection(playlistAdapter,
        sectionDelimiterHelper.getHeaderView(station.getName(),
        R.drawable.sub_title_background, R.color.white), footerView);
    return this;
  }

  /***************************************************************************
   * ADD NEWS
   ***************************************************************************/
  public DetourAdapterBuilder addNews() {
    // News is added with no footer and no cap passed to the adapter. getNews() is dereferenced
    // directly, without the null check that other sections use.
    if (!entity.getNews().isEmpty()) {
      NewsAdapter newsAdapter = new NewsAdapter(activity, detourAdapter, null);
      newsAdapter.setItems(entity.getNews());
      detourAdapter.addSection(newsAdapter,
          sectionDelimiterHelper.getHeaderView(resources.getString(R.string.news),
          R.drawable.sub_title_background, R.color.white),
          null);
    }
    return this;
  }

  /***************************************************************************
   * ADD REAL TIME RESULTS FROM TWITTER
   ***************************************************************************/
  public DetourAdapterBuilder addTweets() {
    // With no Twitter username, no section is added and no load is started.
    if (entity.hasTwitterUsername()) {
      final TweetsAdapter tweetsAdapter = new TweetsAdapter(activity, detourAdapter, null);

      View sectionHeaderView =
          sectionDelimiterHelper.getHeaderView(
              resources.getString(R.string.real_time_results),
              R.drawable.sub_title_background, R.color.white);
      // Opens the Twitter link for the username in whatever app handles ACTION_VIEW for that Uri.
      OnClickListener onClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
          Uri uri = UrlBuilder.twitterLink(entity.getTwitterUsername());
          Intent viewUri = new Intent(Intent.ACTION_VIEW);
          viewUri.setData(uri);
          activity.startActivity(viewUri);
        }
      };
      View footerView =
          sectionDelimiterHelper.createFooterView(R.layout.section_footer,
              resources.getString(R.string.follow_on_twitter, entity.getTwitterUsername()),
              onClickListener);
      // The section is added while the adapter is still empty. The tweets fill it in later, when
      // the background load finishes.
      detourAdapter.addSection(tweetsAdapter, sectionHeaderView, footerView);

      // The string argument is a label built from the username. doInBackground loads the tweets
      // off the UI thread through the Twitter service. onPostExecute then sets them on the adapter
      // and calls notifyDataSetChanged so the list redraws.
      RcAsyncTask<Username, Void, List<Tweet>> loadTweets =
          new RcAsyncTask<Username, Void, List<Tweet>>(entity.getTwitterUsername() + "'s tweets") {
            @Override
            protected List<Tweet> doInBackground(Username... params) {
              return app.getTwitterService().loadTweets(params[0]);
            }

            @Override
            protected void onPostExecute(List<Tweet> result) {
              // A null result leaves the section empty, keeping only its header and footer.
              if (result != null) {
                tweetsAdapter.setItems(result);
                tweetsAdapter.notifyDataSetChanged();
              }
            }
          };
      loadTweets.executeSerial(new Username(entity.getTwitterUsername()));
    }
    return this;
  }

  /***************************************************************************
   * ADD SUMMARY AT THE TOP
   ***************************************************************************/
  public DetourAdapterBuilder addMovieSummary() {
    // The entity is cast to Movie only after its type is checked as MOVIE, so other topic types
    // skip this section. The header shows the name together with the release year.
    if (entity.getType() == TopicType.MOVIE) {
      Movie movie = (Movie) entity;
      MovieSummaryAdapter summaryAdapter = new MovieSummaryAdapter(activity, detourAdapter, movie);
      detourAdapter.addSection(summaryAdapter,
          sectionDelimiterHelper.getMovieHeaderView(movie.getName(), movie.getReleaseYear()), null);
    }
    return this;
  }
  
  /***************************************************************************
   * ADD SUMMARY AT THE TOP
   ***************************************************************************/
  public DetourAdapterBuilder addTvShowSummary() {
    // The TV_PROGRAM check guards the cast to TvShow. The header is the same main header that
    // addSummary uses.
    if (entity.getType() == TopicType.TV_PROGRAM) {
      TvShowSummaryAdapter summaryAdapter = new TvShowSummaryAdapter(activity, detourAdapter, (TvShow) entity);
      detourAdapter.addSection(summaryAdapter,
          sectionDelimiterHelper.getMainSectionHeaderView(entity.getName()), null);
    }
    return this;
  }

  /***************************************************************************
   * ADD MOVIE SHOWTIME
   ***************************************************************************/
  public DetourAdapterBuilder addShowtime(Location location, String defaultCountry) {
    // A section appears only for a movie that has showtime data. The location and defaultCountry
    // are handed on unchanged to ShowtimeAdapter.
    if (entity.getType() == TopicType.MOVIE) {
      Movie movie = (Movie) entity;
      if (movie.hasShowtime()) {
        ShowtimeAdapter showtimeAdapter =
            new ShowtimeAdapter(activity, detourAdapter, movie.getShowtime(), location, defaultCountry);
        // The showtime section is added with null header and footer views.
        detourAdapter.addSection(showtimeAdapter, null, null);
      }
    }
    return this;
  }

  /***************************************************************************
   * ADD FILMING LOCATIONS
   ***************************************************************************/
  public DetourAdapterBuilder addFilmingLocations() {
    if (entity.getType() == TopicType.MOVIE) {
      Movie movie = (Movie) entity;
      List<FilmingLocationSnippet> locations = movie.getLocations();
      // Filming locations are capped at maxSectionSize. When there are more locations than that, a
      // "see more" footer opens the FILMING_LOCATIONS section page.
      if (locations != null && !locations.isEmpty()) {
        FilmingLocationAdapter locationsAdapter =
            new FilmingLocationAdapter(activity, detourAdapter, locations, maxSectionSize);
        View footerView =
            createFooterView(TopicSection.FILMING_LOCATIONS, locations, maxSectionSize,
                R.layout.section_footer, R.string.see_more);
        detourAdapter.addSection(locationsAdapter, sectionDelimiterHelper.getHeaderView(resources
            .getString(R.string.filming_locations), R.drawable.sub_title_background, R.color.white),
            footerView);
      }
    }
    return this;
  }

  /***************************************************************************
   * ADD ARTISTS
   ***************************************************************************/
  public DetourAdapterBuilder addArtists() {
    if (entity.getType() == TopicType.SONG) {
      Song song = (Song) entity;
      List<TopicSnippet> artists = song.getArtists();
      if (artists != null && !artists.isEmpty()) {
        // Picks the singular header for exactly one artist and the plural header otherwise. For
        // example, 1 artist gives R.string.artist and 3 give R.string.artists.
        int headerResId = artists.size() == 1 ? R.string.artist : R.string.artists;
        addRelatedTopics(artists, TopicSection.ARTISTS, headerResId, R.string.see_all_artists);
      }
    }
    return this;
  }

  /***************************************************************************
   * ADD INFLUENCES
   ***************************************************************************/
  public DetourAdapterBuilder addInfluences() {
    // Builds the same kind of section that addRelatedTopics builds, but inline, with the
    // similar-artists header and the INFLUENCED_BY section id for the footer link.
    if (entity.getType() == TopicType.ARTIST) {
      Artist artist = (Artist) entity;
      List<TopicSnippet> influences = artist.getInfluences();
      if (influences != null && !influences.isEmpty()) {
        View sectionHeaderView =
            sectionDelimiterHelper.getHeaderView(resources.getString(R.string.similar_artists),
                R.drawable.sub_title_background, R.color.white);
        View footerView =
            createFooterView(TopicSection.INFLUENCED_BY, influences, maxSectionSize,
                R.layout.section_footer, R.string.see_all_artists);
        RelatedTopicsAdapter adapter =
            new RelatedTopicsAdapter(activity, detourAdapter, influences, maxSectionSize);
        detourAdapter.addSection(adapter, sectionHeaderView, footerView);
      }
    }
    return this;
  }

  /***************************************************************************
   * ADD MEMBERS
   ***************************************************************************/
  public DetourAdapterBuilder addMembers() {
    if (entity.getType() == TopicType.BAND) {
      Band band = (Band) entity;
      List<TopicSnippet> members = band.getMembers();
      if (members != null && !members.isEmpty()) {
        addRelatedTopics(members, TopicSection.MEMBERS, R.string.members, R.string.see_all_members);
      }
    }
    return this;
  }

  /***************************************************************************
   * ADD CREATORS
   ***************************************************************************/
  public DetourAdapterBuilder addCreators() {
    if (entity.getType() == TopicType.TV_PROGRAM) {
      TvShow tvProgram = (TvShow) entity;
      List<TopicSnippet> members = tvProgram.getCreators();
      if (members != null && !members.isEmpty()) {
        addRelatedTopics(members, TopicSection.CREATORS, R.string.creators,
            R.string.see_all_creators);
      }
    }
    return this;
  }

  /***************************************************************************
   * ADD ALBUMS
   ***************************************************************************/
  public DetourAdapterBuilder addAlbums() {
    // getAlbums returns null for types other than ARTIST, BAND and SONG, so those types return
    // here before the switch.
    List<TopicSnippet> albums = getAlbums();
    if (albums == null || albums.isEmpty()) {
      return this;
    }
    switch (entity.getType()) {
      case ARTIST:
      case BAND:
        // Artist and band albums use AlbumListAdapter. It is given no maxSectionSize and no
        // footer, so every album is passed to it.
        AlbumListAdapter albumListAdapter =
            new AlbumListAdapter(activity, detourAdapter, albums);
        detourAdapter.addSection(albumListAdapter, sectionDelimiterHelper
            .getHeaderView(resources.getString(R.string.albums), R.drawable.sub_title_background,
                R.color.white), null);
        break;
      case SONG:
        // A song's albums go through addRelatedTopics, capped and with a footer. The header is
        // singular for one album and plural otherwise.
        int headerResId = albums.size() == 1 ? R.string.album : R.string.albums;
        addRelatedTopics(albums, TopicSection.ALBUMS, headerResId, R.string.see_all_albums);
        break;
      default:
        break;
    }
    return this;
  }

  /***************************************************************************
   * ADD MOVIES
   ***************************************************************************/
  public DetourAdapterBuilder addMovies() {
    List<MovieSnippet> films = getFilms();
    if (films == null || films.isEmpty()) {
      return this;
    }
    MovieListAdapter sectionAdapter = new MovieListAdapter(activity, detourAdapter, films,
        maxSectionSize);
    View footerView =
        createFooterView(TopicSection.MOVIES, films, maxSectionSize, R.layout.section_footer_no_stripes,
            R.string.see_all_films);
    // An uncapped builder (Integer.MAX_VALUE) gets the plain movies header. Any other cap gets the
    // recent-movies header for the shortened list.
    int headerStringId =
        maxSectionSize == Integer.MAX_VALUE ? R.string.movies : R.string.recent_movies;
    detourAdapter.addSection(sectionAdapter, sectionDelimiterHelper
        .getHeaderView(resources.getString(headerStringId), R.drawable.sub_title_background,
            R.color.white), footerView);
    return this;
  }

  /***************************************************************************
   * ADD TV SHOWS
   ***************************************************************************/
  public DetourAdapterBuilder addTvShows() {
    List<TvShowSnippet> tvShows = getTvShows();
    if (tvShows == null || tvShows.isEmpty()) {
      return this;
    }
    TvShowListAdapter sectionAdapter = new TvShowListAdapter(activity, detourAdapter, tvShows,
        maxSectionSize);
    View footerView =
        createFooterView(TopicSection.TV, tvShows, maxSectionSize, R.layout.section_footer_no_stripes,
            R.string.see_all_tv);
    // Same rule as addMovies: Integer.MAX_VALUE selects R.string.tv, and any other cap selects
    // R.string.recent_tv.
    int headerStringId = maxSectionSize == Integer.MAX_VALUE ? R.string.tv : R.string.recent_tv;
    detourAdapter.addSection(sectionAdapter, sectionDelimiterHelper
        .getHeaderView(resources.getString(headerStringId), R.drawable.sub_title_background,
            R.color.white), footerView);
    return this;
  }

  /***************************************************************************
   * ADD TRACKS
   ***************************************************************************/
  public DetourAdapterBuilder addTracks() {
    if (entity.getType() == TopicType.ALBUM) {
      Album album = (Album) entity;
      List<TrackSnippet> tracks = album.getTracks();

      if (tracks != null && !tracks.isEmpty()) {
        // Add album to station service.
        List<VideoId> videos = new ArrayList<VideoId>();
        // Only tracks that report a video contribute ids. For example, 10 tracks of which 7 have
        // videos give a 7-entry station list.
        for (TrackSnippet track : tracks) {
          if (track.hasVideo()) {
            videos.add(track.getVideoId());
          }
        }
        StationDescription station = null;
        StationContentService contentService = null;
        // When no track has a video, no album station is registered, and both station and
        // contentService stay null when they are passed to TrackListAdapter.
        if (!videos.isEmpty()) {
          station =
              app.getStationService().addAlbum(album.getId(), album.getName(), videos);
          contentService = app.getStationService().getContentService(station.getId());
        }
        TrackListAdapter trackLIstAdapter =
            new TrackListAdapter(activity, detourAdapter, tracks, station,
                contentService, app.getSharedPlaylistContentService(), app.getVideoPlayService(),
                app.getScreenStatusService(), app.getVideoService(), app.getAnalytics());
        detourAdapter.addSection(trackLIstAdapter, sectionDelimiterHelper
            .getHeaderView(resources.getString(R.string.tracks), R.drawable.sub_title_background,
                R.color.white), null);
      }
    }
    return this;
  }

  /***************************************************************************
   * ADD CAST
   ***************************************************************************/
  public DetourAdapterBuilder addCast() {
    // getCast returns a list only for MOVIE, TV_PROGRAM and TV_EPISODE. For other types the null
    // check ends the method.
    List<RoleSnippet> cast = getCast();
    if (cast == null || cast.isEmpty()) {
      return this;
    }
    CastAdapter castAdapter = new CastAdapter(activity, detourAdapter, cast, maxSectionSize);
    View footerView =
        createFooterView(TopicSection.CAST, cast, maxSectionSize, R.layout.section_footer,
            R.string.full_cast);
    detourAdapter.addSection(castAdapter, sectionDelimiterHelper
        .getHeaderView(resources.getString(R.string.cast), R.drawable.sub_title_background,
            R.color.white), footerView);
    return this;
  }

  /***************************************************************************
   * ADD AWARDS
   ***************************************************************************/
  public DetourAdapterBuilder addAwards() {
    List<MovieAward> awards = getAwards();
    if (awards == null || awards.isEmpty()) {
      return this;
    }
    AwardListAdapter adapter =
        new AwardListAdapter(activity, detourAdapter, awards, maxSectionSize);
    View footerView =
        createFooterView(TopicSection.AWARDS, awards, maxSectionSize, R.layout.section_footer,
            R.string.see_all_awards);
    detourAdapter.addSection(adapter, sectionDelimiterHelper
        .getHeaderView(resources.getString(R.string.awards), R.drawable.sub_title_background,
            R.color.white), footerView);
    return this;
  }

  /***************************************************************************
   * ADD TRAILER
   ***************************************************************************/
  public DetourAdapterBuilder addTrailer() {
    // A trailer is only added for a MOVIE that has one. Its single video id is registered as its
    // own station, titled from the topic name.
    if (entity.getType() == TopicType.MOVIE) {
      Movie movie = (Movie) entity;
      if (movie.hasTrailer()) {
        List<VideoId> videos = new ArrayList<VideoId>();
        videos.add(movie.getTrailer());
        StationDescription station =
            app.getStationService().addEntityStation(videos,
                resources.getString(R.string.trailer_for, entity.getName()));
        // This VideoListAdapter constructor is given no maxSectionSize and no minimal-item or
        // threshold arguments.
        VideoListAdapter playlistAdapter =
            new VideoListAdapter(activity,
                detourAdapter,
                null,
                station,
                app.getScreenStatusService(),
                app.getStationService().getContentService(station.getId()),
                app.getSharedPlaylistContentService(),
                app.getVideoPlayService(),
                app.getVideoService(),
                app.getAnalytics());
        // The trailer section has no header and no footer.
        detourAdapter.addSection(playlistAdapter, null, null);
      }
    }
    return this;
  }

  /***************************************************************************
   * HELPER FUNCTIONS
   ***************************************************************************/
  private <T> View createFooterView(final TopicSection section, List<T> sectionList,
      int maxDisplayedItems, int footerResId, int textResId) {
    View footerView = null;
    // Returns null when the list fits within maxDisplayedItems, and addSection receives that null
    // as the footer. For example, 3 items with a cap of 3 give no footer, and 4 items give one.
    if (sectionList.size() > maxDisplayedItems) {
      OnClickListener onClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
          // Builds an explicit intent for TopicSectionActivity that carries the topic id and the
          // section name as strings under the keys "topicId" and "section".
          Intent intent =
              new Intent(activity.getApplicationContext(), TopicSectionActivity.class);
          intent.putExtra("topicId", entity.getId().toString());
          intent.putExtra("section", section.toString());
          activity.startActivity(intent);
        }
      };
      footerView =
          sectionDelimiterHelper
              .createFooterView(footerResId, resources.getString(textResId), onClickListener);
    }
    return footerView;
  }

  /**
   * Add a related section with a list of TopicSnippets.
   * 
   * @param relatedTopics the related topics to display
   * @param section the section parameter that identifies the section
   * @param headerStringId the string id of the header
   * @param footerStringId the string id of the footer
   */
  public DetourAdapterBuilder addRelatedTopics(List<TopicSnippet> relatedTopics,
      TopicSection section, int headerStringId, int footerStringId) {
    // Every related-topic section uses the standard subtitle header and the striped footer layout.
    // The RelatedTopicsAdapter is capped at maxSectionSize.
    View sectionHeaderView =
        sectionDelimiterHelper.getHeaderView(resources.getString(headerStringId),
            R.drawable.sub_title_background, R.color.white);
    View footerView =
        createFooterView(section, relatedTopics, maxSectionSize, R.layout.section_footer,
            footerStringId);
    RelatedTopicsAdapter adapter =
        new RelatedTopicsAdapter(activity, detourAdapter, relatedTopics, maxSectionSize);
    detourAdapter.addSection(adapter, sectionHeaderView, footerView);
    return this;
  }

  /**
   * Returns the adapter the add methods have been filling; the builder keeps no copy of its own.
   */
  public MultiSectionAdapter build() {
    return detourAdapter;
  }

  /***************************************************************************
   * ENTITY ACCESSORS
   ***************************************************************************/
  private List<TopicSnippet> getAlbums() {
    // Casts the entity according to its type. Types with no album list return null, which callers
    // treat the same as an empty list.
    switch (entity.getType()) {
      case ARTIST:
        return ((Artist) entity).getAlbums();
      case BAND:
        return ((Band) entity).getAlbums();
      case SONG:
        return ((Song) entity).getAlbums();
      default:
        return null;
    }
  }

  /**
   * Only ACTOR topics have TV shows here; every other type returns null.
   */
  private List<TvShowSnippet> getTvShows() {
    switch (entity.getType()) {
      case ACTOR:
        return ((Actor) entity).getTvShows();
      default:
        return null;
    }
  }

  /**
   * ACTOR and DIRECTOR topics supply films; any other type returns null, so addMovies adds
   * nothing.
   */
  private List<MovieSnippet> getFilms() {
    switch (entity.getType()) {
      case ACTOR:
        return ((Actor) entity).getFilms();
      case DIRECTOR:
        return ((Director) entity).getFilms();
      default:
        return null;
    }
  }

  /**
   * MOVIE, TV_PROGRAM and TV_EPISODE each read the cast from their own subclass. Any other type
   * yields null.
   */
  private List<RoleSnippet> getCast() {
    switch (entity.getType()) {
      case MOVIE:
        return ((Movie) entity).getCast();
      case TV_PROGRAM:
        return ((TvShow) entity).getCast();
      case TV_EPISODE:
        return ((TvEpisode) entity).getCast();
      default:
        return null;
    }
  }

  /**
   * Awards come from MOVIE or TV_PROGRAM topics only; other types return null.
   */
  private List<MovieAward> getAwards() {
    switch (entity.getType()) {
      case MOVIE:
        return ((Movie) entity).getAwards();
      case TV_PROGRAM:
        return ((TvShow) entity).getAwards();
      default:
        return null;
    }
  }

}
