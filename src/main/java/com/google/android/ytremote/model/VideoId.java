/*
 * Wraps a video id string as a serializable value whose equality and hash come only from that
 * string; Video uses it as its identity. A null string is accepted: two null-id instances are
 * equal and both hash to 31, from 31 * 1 + 0.
 */
package com.google.android.ytremote.model;

import java.io.Serializable;

/**
 * Video ID. Uniquely identifies a video.
 */
public final class VideoId implements Serializable {

  private final String id;

  public VideoId(String id) throws IllegalArgumentException {
    this.id = id;
  }

  @Override
  public String toString() {
    return id;
  }

  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    result = prime * result + ((id == null) ? 0 : id.hashCode());
    return result;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (obj == null) {
      return false;
    }
    if (getClass() != obj.getClass()) {
      return false;
    }
    VideoId other = (VideoId) obj;
    if (id == null) {
      if (other.id != null) {
        return false;
      }
    } else if (!id.equals(other.id)) {
      return false;
    }
    return true;
  }
}
