/*
 * Converts between Video objects and the JSON text exchanged with the remote side, and reads ids
 * and error codes from incoming message objects. fromVideo and toVideo form a matching pair for a
 * single video. fromVideoList stores each video as its own JSON string inside an array, and
 * toVideoList reverses this by reading each element as a string and parsing it again. Failures are
 * logged rather than thrown, so callers get empty collections, null, or partly filled objects
 * instead of exceptions. The shared date formatter is the only static state.
 */
package com.google.android.ytremote.backend;

import android.net.Uri;
import android.util.Log;

import com.google.android.ytremote.backend.model.Params;
import com.google.android.ytremote.model.Username;
import com.google.android.ytremote.model.Video;
import com.google.android.ytremote.model.VideoId;
import com.google.android.ytremote.util.JsonUtils;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class JsonConverter {

  private static final String LOG_TAG = JsonConverter.class.getCanonicalName();

  /**
   * DateFormat instances are not thread-safe, so each thread gets its own medium-style, US-locale
   * formatter instead of sharing one.
   */
  private static ThreadLocal<DateFormat> dateFormat = new ThreadLocal<DateFormat>() {
    @Override
    protected DateFormat initialValue() {
      return DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.US);
    }
  };

  JSONObject fromVideo(Video video) {
    JSONObject jsonVideo = new JSONObject();
    try {
      jsonVideo.put("video_id", video.getId());
      jsonVideo.put("title", video.getTitle());
      // A missing thumbnail, author or publication date is replaced by an empty string, a fixed
      // placeholder author or a fixed fallback date string, so the reader in toVideo finds every
      // key present.
      jsonVideo.put("image_url", video.getThumbnailUri() != null ?
          video.getThumbnailUri().toString() : "");
      jsonVideo.put("author", video.getAuthor() != null ? video.getAuthor() : "unknown author");
      Date publicationDateTime = video.getPublicationDateTime();
      jsonVideo.put("published", publicationDateTime != null ?
          dateFormat.get().format(publicationDateTime) : "August 17, 2000");
      jsonVideo.put("displayable_view_count", video.getViewCount());
      jsonVideo.put("length_seconds", video.getDuration());
    } catch (JSONException e) {
      Log.w(LOG_TAG, "Exception converting video to JSON", e);
    } catch (NullPointerException npe) {
      Log.w(LOG_TAG, "Exception converting video to JSON", npe);
    }
    return jsonVideo;
  }

  JSONArray fromVideoList(List<Video> playlist) {
    JSONArray videos = new JSONArray();
    for (Video video : playlist) {
      // Each element is the video's JSON text, not a nested object; toVideoList depends on this
      // and reads the elements with getString.
      videos.put(fromVideo(video).toString());
    }
    return videos;
  }

  JSONArray fromVideoListToVideoIds(List<Video> videos) {
    JSONArray result = new JSONArray();
    for (Video video : videos) {
      result.put(video.getId().toString());
    }
    return result;
  }

  Params.Error toErrorCode(JSONObject params) {
    String value = JsonUtils.getParam(params, "errorCode");
    // A missing errorCode yields null instead of an error value.
    return value != null ?
        Params.Error.valueOf(value) : null;
  }

  /**
   * @return the video
   */
  Video toVideo(String videoObject) {
    JSONObject jsonVideo;
    try {
      // Unparsable text returns null, and toVideoList then adds that null to its list as an entry.
      jsonVideo = new JSONObject(videoObject);
    } catch (JSONException e) {
      Log.w(LOG_TAG, "Exception converting video from JSON", e);
      return null;
    }
    Video.Builder result = new Video.Builder();
    try {
      result.setId(new VideoId(jsonVideo.getString("video_id")));
      result.setTitle(jsonVideo.getString("title"));
      result.setThumbnailUrl(Uri.parse(jsonVideo.getString("image_url")));
      result.setAuthor(new Username(jsonVideo.getString("author")));
      // The date string written by fromVideo is parsed back with the legacy Date(String)
      // constructor.
      result.setPublicationDateTime(new Date(jsonVideo.getString("published")));
      result.setViewCount(jsonVideo.getLong("displayable_view_count"));
      result.setDuration(jsonVideo.getInt("length_seconds"));
      // PARTIAL is set only when every earlier field was read. If any key is missing, the catch
      // skips this and the remaining setters, and the builder is built with whatever was set so
      // far.
      result.setLoadingState(Video.LoadingState.PARTIAL);
    } catch (JSONException e) {
      Log.w(LOG_TAG, "Exception converting video from JSON", e);
    } catch (NullPointerException npe) {
      Log.w(LOG_TAG, "Exception converting video to JSON", npe);
    }
    return result.build();
  }

  VideoId toVideoId(JSONObject message) {
    try {
      // Returns null when the message has no current_video key; a JSON error or an
      // IllegalArgumentException while building the id is logged and also gives null.
      return message.has("current_video") ?
          new VideoId(message.getString("current_video")) : null;
    } catch (IllegalArgumentException e) {
      Log.e(CloudServerMessageListener.LOG_TAG, "Error in parsing the video id" + e);
    } catch (JSONException e) {
      Log.e(CloudServerMessageListener.LOG_TAG, "Error in parsing the video id" + e);
    }
    return null;
  }

  ArrayList<String> toVideoIds(JSONObject message) {
    JSONArray jsonArray = null;
    try {
      // videoIds holds JSON array text inside a string field, the form that
      // ParamCreator.toVideoIdsArray writes; a missing key or bad text gives an empty list.
      jsonArray = new JSONArray(message.getString("videoIds"));
    } catch (JSONException e) {
      Log.e(CloudServerMessageListener.LOG_TAG, "Error in parsing the video ids " + e);
      return new ArrayList<String>();
    }
    return toVideoIds(jsonArray);
  }

  /**
   * @param videoArray the videoArray received
   * @return the List of videos
   */
  List<Video> toVideoList(String videoArray) {
    List<Video> result = new ArrayList<Video>();

    JSONArray videos = null;
    try {
      videos = new JSONArray(videoArray);
    } catch (JSONException e) {
      Log.w(LOG_TAG, "Exception converting videos from JSON", e);
      return result;
    }
    for (int i = 0; i < videos.length(); i++) {
      String videoObject;
      try {
        // Elements that cannot be read as a string are skipped, so the result can be shorter than
        // the array.
        videoObject = videos.getString(i);
      } catch (JSONException e) {
        Log.w(LOG_TAG, "Exception converting video from JSON", e);
        continue;
      }
      result.add(toVideo(videoObject));
    }
    return result;
  }

  private ArrayList<String> toVideoIds(JSONArray jsonArray) {
    ArrayList<String> videoIds = new ArrayList<String>();
    for (int i = 0; i < jsonArray.length(); i++) {
      String idValue;
      try {
        // Unreadable entries are dropped the same way, and an empty array yields an empty list.
        idValue = jsonArray.getString(i);
      } catch (JSONException e) {
        Log.e(CloudServerMessageListener.LOG_TAG, "Error in parsing the video id" + e);
        continue;
      }
      videoIds.add(idValue);
    }
    return videoIds;
  }

}
