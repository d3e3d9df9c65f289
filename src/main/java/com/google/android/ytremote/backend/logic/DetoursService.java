package com.google.android.ytremote.backend.logic;

import android.location.Location;

import com.google.android.ytremote.model.TopicId;
import com.google.android.ytremote.model.VideoId;
import com.google.android.ytremote.model.topic.Topic;
import com.google.android.ytremote.model.topic.TopicSnippet;
import com.google.android.ytremote.util.Nullable;

import java.util.List;

/**
 * Interface for the DetoursService.
 */
public interface DetoursService {

  /**
   * Loads a list of topics (topic snippets ) for a video.
   *
   * @param videoId video id to get the suggested topics for.
   * @param language the language to use for the topic names.
   * @return a list of real topic details.
   */
  List<TopicSnippet> loadVideoTopics(VideoId videoId, String language);

  /**
   * Loads a topic (topic snippet) by identifier.
   *
   * @param topicId topic identifier to get the snippet for.
   * @param type type of topic.
   * @param language the language to use for names and descriptions.
   * @param location optional location used for location aware and relevant
   *     content such as instances nearby.
   * @return topic snippet for the specified topic id.
   */
  Topic loadTopicById(TopicId topicId, String type, String language,
      @Nullable Location location);

}
