/*
 * Loads one topic by taking the topic id, language, country and location from a TopicRequest and
 * passing them to DetoursService.loadTopicById. The topic that call returns is handed back
 * unchanged.
 */
package com.google.android.ytremote.backend;

import com.google.android.ytremote.backend.logic.DetoursService;
import com.google.android.ytremote.backend.logic.LoadService;
import com.google.android.ytremote.model.TopicRequest;
import com.google.android.ytremote.model.topic.Topic;

/**
 * This is the topic service. It loads topics per request.
 */
public class TopicService implements LoadService<TopicRequest, Topic> {

  private final DetoursService detoursService;

  public TopicService(DetoursService detoursService) {
    this.detoursService = detoursService;
  }

  /**
   * Nothing is cached or caught here, so any exception from the detours service reaches the
   * caller.
   */
  public Topic load(TopicRequest request) {
    return detoursService.loadTopicById(request.getTopicId(),
                                        request.getLanguage(),
                                        request.getCountry(),
                                        request.getLocation());
  }
}
