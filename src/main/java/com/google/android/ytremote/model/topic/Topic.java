/*
 * Holds a topic's name, description, type, thumbnail, external links, news and related videos in
 * final fields. The nine-argument constructor swaps nulls for defaults, so every getter returns
 * non-null except the thumbnail-based ones and the Twitter username. The copy constructor shares
 * an existing topic's references, which lets subclasses such as TvShow and TvEpisode be built from
 * a plain Topic. Links wraps a map from link kinds to strings, and its shared EMPTY instance
 * stands in when no links are given.
 */
package com.google.android.ytremote.model.topic;

import com.google.android.ytremote.model.NewsItem;
import com.google.android.ytremote.model.TopicId;
import com.google.android.ytremote.model.VideoId;
import com.google.android.ytremote.util.Nullable;

import java.util.Collections;
import java.util.List;
import java.util.Map;

public class Topic {
  /**
   * The map is kept by reference as passed, so later changes made by the caller show through
   * getLink, hasLink, isEmpty and size.
   */
  public static class Links {

    public static enum Type {
      FACEBOOK, FACEBOOK_FAN, IMDB, OFFICIAL_WEB_SITE, TWITTER, WIKI;
    }

    /**
     * Backed by Collections.emptyMap(); the Topic constructors use it in place of null links, so
     * callers can call isEmpty or hasLink without a null check.
     */
    public static final Links EMPTY = new Links();

    private final Map<Type, String> links;

    public Links(Map<Type, String> links) {
      this.links = links;
    }

    private Links() {
      this.links = Collections.emptyMap();
    }

    /**
     * Returns null for a type with no entry; hasLink tells a missing key apart from a key that is
     * present.
     */
    public String getLink(Type type) {
      return links.get(type);
    }

    public boolean hasLink(Type type) {
      return links.containsKey(type);
    }

    public boolean isEmpty() {
      return links.isEmpty();
    }

    public int size() {
      return links.size();
    }
  }

  private final TopicId id;

  private final String name;

  private final TopicThumbnail thumbnail;

  private final String description;

  private final TopicType type;

  private final List<VideoId> relatedVideos;

  private final Links links;

  private final List<NewsItem> news;

  private final String twitterUsername;

  /**
   * Null id, name, description, type, links and lists become a TopicId built from an empty string,
   * empty strings, TopicType.UNKNOWN, Links.EMPTY and immutable empty lists; non-null lists and
   * links are stored as passed, not copied.
   */
  public Topic(TopicId id, String name, @Nullable String description, @Nullable TopicType type,
      @Nullable TopicThumbnail thumbnail, @Nullable Links links, @Nullable String twitterUsername,
      @Nullable List<NewsItem> news, @Nullable List<VideoId> relatedVideos) {
    if (id == null) {
      this.id = new TopicId("");
    } else {
      this.id = id;
    }
    if (name == null) {
      this.name = "";
    } else {
      this.name = name;
    }
    if (description == null) {
      this.description = "";
    } else {
      this.description = description;
    }
    if (type == null) {
      this.type = TopicType.UNKNOWN;
    } else {
      this.type = type;
    }
    // Thumbnail and twitterUsername may stay null; getThumbnailUrl, the attribution getters and
    // hasTwitterUsername check for that.
    this.thumbnail = thumbnail;
    if (relatedVideos == null) {
      this.relatedVideos = Collections.emptyList();
    } else {
      this.relatedVideos = relatedVideos;
    }
    if (links == null) {
      this.links = Links.EMPTY;
    } else {
      this.links = links;
    }
    if (news == null) {
      this.news = Collections.emptyList();
    } else {
      this.news = news;
    }
    this.twitterUsername = twitterUsername;
  }

  /**
   * A null topic gives the same values the main constructor gives for all-null arguments;
   * otherwise every field, lists and links included, is shared with the source rather than copied.
   */
  public Topic(Topic topic) {
    if (topic == null) {
      this.id = new TopicId("");
      this.name = "";
      this.description = "";
      this.type = TopicType.UNKNOWN;
      this.thumbnail = null;
      this.relatedVideos = Collections.emptyList();
      this.links = Links.EMPTY;
      this.news = Collections.emptyList();
      this.twitterUsername = null;
    } else {
      this.id = topic.id;
      this.name = topic.name;
      this.description = topic.description;
      this.type = topic.type;
      this.thumbnail = topic.thumbnail;
      this.relatedVideos = topic.relatedVideos;
      this.links = topic.links;
      this.news = topic.news;
      this.twitterUsername = topic.twitterUsername;
    }
  }

  /**
   * Only the exact class, name and type decide equality, so topics with different ids or
   * descriptions are equal when those match, while a TvShow never equals a plain Topic; hashCode
   * uses the same two fields to stay consistent.
   */
  @Override
  public boolean equals(Object obj) {
    if (this == obj) return true;
    if (obj == null) return false;
    if (getClass() != obj.getClass()) return false;
    Topic other = (Topic) obj;
    if (name == null) {
      if (other.name != null) return false;
    } else if (!name.equals(other.name)) return false;
    if (type == null) {
      if (other.type != null) return false;
    } else if (!type.equals(other.type)) {
      return false;
    }
    return true;
  }

  public String getDescription() {
    return description;
  }

  public TopicId getId() {
    return id;
  }

  public Links getLinks() {
    return links;
  }

  public String getName() {
    return name;
  }

  public List<NewsItem> getNews() {
    return news;
  }

  public List<VideoId> getRelatedVideos() {
    return relatedVideos;
  }

  /**
   * Null when no thumbnail was given; otherwise whatever source URL the thumbnail holds.
   */
  public String getThumbnailUrl() {
    return thumbnail != null ? thumbnail.getSrcUrl() : null;
  }

  public String getAttributionText() {
    return this.thumbnail != null ? this.thumbnail.getAttributionText() : null;
  }

  public String getAttributionUrl() {
    return this.thumbnail != null ? this.thumbnail.getAttributionUrl() : null;
  }

  public TopicThumbnail getThumbnail() {
    return this.thumbnail;
  }

  public String getTwitterUsername() {
    return twitterUsername;
  }

  public TopicType getType() {
    return type;
  }

  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    result = prime * result + ((name == null) ? 0 : name.hashCode());
    result = prime * result + ((type == null) ? 0 : type.hashCode());
    return result;
  }

  /**
   * True whenever a username was supplied, even an empty string.
   */
  public boolean hasTwitterUsername() {
    return twitterUsername != null;
  }

  @Override
  public String toString() {
    // For example, an ARTIST named "Foo" prints as "ARTIST: Foo".
    return type + ": " + name;
  }
}
