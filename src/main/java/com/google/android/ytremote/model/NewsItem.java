package com.google.android.ytremote.model;

import android.net.Uri;

import com.google.android.ytremote.util.Nullable;

import java.util.Date;

/**
 * A news item related to a {@link Topic}.
 */
public class NewsItem {

  /**
   * News items without an URI are not allowed.
   */
  private final Uri uri;
  private final String title;
  private final Date updatedTime;
  private final String source;

  /**
   * Only the thumbnail is marked nullable; the other fields carry no such annotation.
   */
  @Nullable
  private final Uri thumbnailUri;

  /**
   *
   * @param title the title of this news
   * @param updatedTime when this news article has been updated the last time
   * @param source the source of the news, e.g. Wikinews
   * @param uri the location of the news item
   * @param thumbnailUri the location of the news item's thumbnail image
   */
  public NewsItem(String title, Date updatedTime, String source, Uri uri,
      @Nullable Uri thumbnailUri) {
    this.title = title;
    this.updatedTime = updatedTime;
    this.source = source;
    this.uri = uri;
    this.thumbnailUri = thumbnailUri;
  }

  /**
   * Two news items are considered equal if they have the same URI
   */
  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (obj == null) {
      return false;
    }
    // Uses getClass rather than instanceof, so a subclass instance never equals a plain NewsItem.
    if (getClass() != obj.getClass()) {
      return false;
    }
    // Identity rests on uri alone. Items that differ in title, date, source or thumbnail but share
    // a uri are equal.
    NewsItem other = (NewsItem) obj;
    if (uri == null) {
      if (other.uri != null) {
        return false;
      }
    } else if (!uri.equals(other.uri)) {
      return false;
    }
    return true;
  }

  public String getSource() {
    return source;
  }

  public String getTitle() {
    return title;
  }

  public Date getUpdatedTime() {
    return updatedTime;
  }

  public Uri getUri() {
    return uri;
  }

  public Uri getThumbnailUri() {
    return thumbnailUri;
  }

  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    // Hashes uri only, to agree with equals. A null uri gives 31 * 1 + 0 = 31.
    result = prime * result + ((uri == null) ? 0 : uri.hashCode());
    return result;
  }
}
