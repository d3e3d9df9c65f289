/*
 * Builds Params messages for stations, videos and video ids, using JsonConverter for all JSON
 * encoding.
 */
package com.google.android.ytremote.backend;

import com.google.android.ytremote.backend.model.Params;
import com.google.android.ytremote.model.StationDescription;
import com.google.android.ytremote.model.Video;
import com.google.android.ytremote.model.VideoId;
import com.google.android.ytremote.util.Join;

import java.util.List;

public class ParamCreator {

  private final JsonConverter jsonConverter = new JsonConverter();

  public Params fromStation(StationDescription station, List<Video> playlist) {
    Params message = new Params();
    // The videos value is JSON array text whose elements are themselves per-video JSON strings.
    message.put("videos", jsonConverter.fromVideoList(playlist).toString());
    message.put("name", station.getName());
    message.put("type", station.getType().toString());
    return message;
  }

  public Params fromVideo(Video video) {
    Params result = new Params();
    result.put("video", jsonConverter.fromVideo(video).toString());
    return result;
  }

  public Params fromVideoId(VideoId videoId) {
    Params result = new Params();
    result.put("videoId", videoId.toString());
    return result;
  }

  public Params fromVideoIds(List<VideoId> videos) {
    Params message = new Params();
    // Writes plain comma-separated ids under videoIds. toVideoIdsArray instead writes JSON array
    // text under the same key, which is the form JsonConverter.toVideoIds reads.
    message.put("videoIds", Join.join(",", videos));
    return message;
  }

  public Params toVideoIdsArray(List<Video> videos) {
    Params message = new Params();
    message.put("videoIds", jsonConverter.fromVideoListToVideoIds(videos).toString());
    return message;
  }

}
