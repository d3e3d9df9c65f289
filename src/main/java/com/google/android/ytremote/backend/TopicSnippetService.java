/*
 * Loads the topic snippets for a video by passing the request's video id and language to
 * DetoursService.loadVideoTopics and returning its list as is.
 */
package com.google.android.ytremote.backend;

import com.google.android.ytremote.backend.logic.DetoursService;
import com.google.android.ytremote.backend.logic.LoadService;
import com.google.android.ytremote.model.TopicSnippetsRequest;
import com.google.android.ytremote.model.topic.TopicSnippet;

import java.util.List;

/**
 * This is the service to load all topic snippets for a video.
 */
public class TopicSnippetService
    implements LoadService<TopicSnippetsRequest, List<TopicSnippet>> {

  private final DetoursService detoursService;

  public TopicSnippetService(DetoursService detoursService) {
    this.detoursService = detoursService;
  }

  /**
   * Only the video id and language are read from the request. Exceptions from the detours service
   * propagate to the caller.
   */
  public List<TopicSnippet> load(TopicSnippetsRequest request) {
    return detoursService.loadVideoTopics(request.getVideoId(),
        request.getLanguage());
  }
}
