/*
 * Key for a social-snippets lookup that combines a video with a language; equals and hashCode both
 * use those two fields, so the key works in hash-based maps and sets. Neither field is checked for
 * null, and two requests whose language or video is null in both still compare equal on that
 * field.
 */
package com.google.android.ytremote.model;

/**
 * A {@link TopicSnippetsRequest} uniquely identifies request for social snippets.
 * The request is a combination of video and language.
 */
public class TopicSnippetsRequest {
    
    private final VideoId videoId;

    private final String language;
    
    public TopicSnippetsRequest(VideoId videoId, String language) {
        this.videoId = videoId;
        this.language = language;
    }
    
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // Uses instanceof rather than a class comparison, so a subclass instance with the same
        // video and language also counts as equal.
        if (!(obj instanceof TopicSnippetsRequest)) {
            return false;
        }
        TopicSnippetsRequest other = (TopicSnippetsRequest) obj;
        if (language == null) {
            if (other.language != null) {
                return false;
            }
        } else if (!language.equals(other.language)) {
            return false;
        }
        if (videoId == null) {
            if (other.videoId != null) {
                return false;
            }
        } else if (!videoId.equals(other.videoId)) {
            return false;
        }
        return true;
    }

    public String getLanguage() {
        return language;
    }

    public VideoId getVideoId() {
        return videoId;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((language == null) ? 0 : language.hashCode());
        // Hashes exactly the two fields that equals compares, with null counted as 0, keeping the
        // hash consistent with equals.
        result = prime * result + ((videoId != null) ? videoId.hashCode() : 0);
        return result;
    }

}
