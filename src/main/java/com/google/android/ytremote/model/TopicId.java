package com.google.android.ytremote.model;

/**
 * A {@link TopicId} uniquely identifies a topic.
 */
public class TopicId extends StringId {

    /**
     * Unlike StationId, the string is stored as given without replacing characters.
     */
    public TopicId(String topicId) {
        super(topicId);
    }
}
