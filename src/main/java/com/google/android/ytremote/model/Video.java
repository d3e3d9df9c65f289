/*
 * Holds what is known about one video as an immutable object built through Builder. Setters write
 * into a mutable InternalState, and build() requires an id to be set before the private
 * constructor copies every field into final fields. Builder(Video) seeds a fresh InternalState
 * from an existing video, so a changed copy can be made without touching the original. Equality
 * and hashing use only the id, and LoadingState records how much of the other information was
 * filled in.
 */
package com.google.android.ytremote.model;

import android.net.Uri;

import com.google.android.ytremote.util.Nullable;
import com.google.android.ytremote.util.Preconditions;

import java.util.Date;

/**
 * Video. This purpose of the class is to encapsulate information about a video.
 * How much of it is present is described by the
 * {@link com.google.android.ytremote.model.Video.LoadingState} enumeration.
 */
public class Video {

  /**
   * A video's processing state.
   */
  public enum State {
    PROCESSING,
    PUBLISHED,
    FAILED,
    REJECTED,
    DELETED
  }

  /**
   * A video's content rating.
   */
  public enum ContentRating {
    NONE,
    PARENTAL_GUIDANCE,
    RACY
  }

  /**
   * The reason why a video was rejected.
   */
  public enum RejectionReason {
    UNKNOWN,
    COPYRIGHT,
    INAPPROPRIATE,
    DUPLICATE,
    DUPLICATE_REJECT,
    SUSPENDED,
    TOO_LONG,
    CLAIMED
  }

  /**
   * The processing failure reason.
   */
  public enum ProcessingFailure {
    UNKNOWN,
    INVALID_FORMAT,
    EMPTY,
    TOO_SMALL,
    THUMBNAIL_GENERATION_FAILED,
    UNSUPPORTED_CODEC
  }

  /**
   * Video information loading state.
   */
  public enum LoadingState {
    EMPTY,
    PARTIAL,
    FULL
  }


  /**
   * Never null on a built instance because build() requires an id; equals, hashCode and toString
   * dereference it without a null check.
   */
  private final VideoId id;
  private final LoadingState loadingState;
  private final String title;
  private final Date publicationDateTime;
  private final long duration; // < 0 means not present
  private final Username author;
  private final long viewCount;
  private final Uri format2Url;
  private final Uri format3Url;
  private final Uri format6Url;
  private final Uri format9Url;
  private final Uri thumbnailUrl;
  private final boolean autoPlayModerated;

  /**
   * Reached only from Builder.build(). Field values are copied out of the state, so setter calls
   * made on the builder afterwards do not change this video, though mutable objects such as the
   * Date are shared by reference.
   */
  private Video(InternalState state) {
    Preconditions.checkNotNull(state, "state");
    this.id = state.id;
    this.title = state.title;
    this.publicationDateTime = state.publicationDateTime;
    this.duration = state.duration;
    this.author = state.author;
    this.viewCount = state.viewCount;
    this.format2Url = state.format2Url;
    this.format3Url = state.format3Url;
    this.format6Url = state.format6Url;
    this.format9Url = state.format9Url;
    this.thumbnailUrl = state.thumbnailUrl;
    this.loadingState = state.loadingState;
    this.autoPlayModerated = state.autoPlayModerated;
  }

  public VideoId getId() {
    return id;
  }

  public String getTitle() {
    return title;
  }

  /**
   * Returns video publication date time as a {@link Date} object.
   */
  public Date getPublicationDateTime() {
    return publicationDateTime;
  }

  /**
   * Zero counts as present: a duration of 0 gives true and -1 gives false. A builder that never
   * calls setDuration leaves the field at 0, so such a video reports a duration.
   */
  public boolean hasDuration() {
    return (duration >= 0);
  }

  /**
   * Call only after hasDuration() returns true; the absent case goes to Preconditions.checkState
   * on hasDuration() rather than being returned as a negative value.
   */
  public long getDuration() {
    Preconditions.checkState(hasDuration(), "duration");
    return duration;
  }

  public Username getAuthor() {
    return author;
  }

  public long getViewCount() {
    return viewCount;
  }

  public Uri getFormat2Url() {
    return format2Url;
  }

  public Uri getFormat3Url() {
    return format3Url;
  }

  public Uri getFormat6Url() {
    return format6Url;
  }

  public Uri getFormat9Url() {
    return format9Url;
  }

  public Uri getThumbnailUri() {
    return thumbnailUrl;
  }

  /**
   * Two videos are equal when their ids are equal, whatever their title, loading state or URLs;
   * the getClass() comparison means a subclass instance never equals a plain Video.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    Video other = (Video) o;
    return id.equals(other.id);
  }

  @Override
  public int hashCode() {
    return id.hashCode();
  }

  @Override
  public String toString() {
    return getClass().getSimpleName() + "[" + id.toString() + ", " + title + "]";
  }

  /**
   * True when at least one of the four format URLs passes isValid; the thumbnail URL is not
   * considered.
   */
  public boolean isPlayableLocally() {
    return isValid(format2Url) || isValid(format3Url)
        || isValid(format6Url) || isValid(format9Url);
  }

  /**
   * A Uri counts only if it is non-null and has a host, so a relative Uri such as one parsed from
   * "clip.mp4" has a null host and is not counted.
   */
  private boolean isValid(Uri uri) {
    return uri != null && uri.getHost() != null;
  }

  public LoadingState getLoadingState() {
    return loadingState;
  }

  public boolean isAutoPlayModerated() {
    return autoPlayModerated;
  }

  /**
   * Video builder. Use this class to create instances of {@link Video} with a fluent style builder.
   */
  public static class Builder {
    /**
     * Kept after build(), so one builder can produce several videos; each build copies the values
     * current at that moment.
     */
    private InternalState internalState;

    public Builder() {
      this(new InternalState());
    }

    /**
     * Starts from a copy of the given video's values, including its loading state, so single
     * fields can then be overridden.
     */
    public Builder(Video video) {
      this(new InternalState(video));
    }

    private Builder(InternalState internalState) {
      this.internalState = internalState;
    }

    /**
     * Only the id is required; every other field may stay at its default, for example a null title
     * or LoadingState.EMPTY.
     */
    public Video build() {
      InternalState st = this.internalState;
      Preconditions.checkState(st.id != null, "Missing id");

      return new Video(st);
    }

    public Builder setId(VideoId id) {
      internalState.id = id;
      return this;
    }

    public Builder setTitle(String title) {
      internalState.title = title;
      return this;
    }

    /**
     * Pass a negative value to mark the duration as absent; hasDuration() treats 0 and above as
     * present.
     */
    public Builder setDuration(long duration) {
      internalState.duration = duration;
      return this;
    }

    public Builder setPublicationDateTime(Date publicationDateTime) {
      this.internalState.publicationDateTime = publicationDateTime;
      return this;
    }

    public Builder setAuthor(Username author) {
      internalState.author = author;
      return this;
    }

    public Builder setViewCount(long viewCount) {
      internalState.viewCount = viewCount;
      return this;
    }

    public Builder setFormat2Url(@Nullable Uri format2Url) {
      internalState.format2Url = format2Url;
      return this;
    }

    public Builder setFormat6Url(@Nullable Uri format6Url) {
      internalState.format6Url = format6Url;
      return this;
    }

    public Builder setFormat3Url(@Nullable Uri format3Url) {
      internalState.format3Url = format3Url;
      return this;
    }

    public Builder setFormat9Url(Uri format9Url) {
      internalState.format9Url = format9Url;
      return this;
    }

    public Builder setThumbnailUrl(Uri thumbnailUrl) {
      internalState.thumbnailUrl = thumbnailUrl;
      return this;
    }

    public Builder setLoadingState(LoadingState loadingState) {
      internalState.loadingState = loadingState;
      return this;
    }

    public Builder setAutoPlayModerated(boolean autoplayModerated) {
      internalState.autoPlayModerated = autoplayModerated;
      return this;
    }

    /**
     * Shows only the title gathered so far, which is null until setTitle is called.
     */
    @Override
    public String toString() {
      return internalState.title;
    }
  }

  private static class InternalState {
    LoadingState loadingState = LoadingState.EMPTY;
    VideoId id;
    String title;
    Date publicationDateTime;
    long duration; // < 0 means not present
    Username author;
    long viewCount;
    Uri format2Url;
    Uri format3Url;
    Uri format6Url;
    Uri format9Url;
    Uri thumbnailUrl;
    boolean autoPlayModerated;

    /**
     * Defaults: references null, duration and viewCount 0, autoPlayModerated false and
     * loadingState EMPTY.
     */
    public InternalState() {
    }

    /**
     * Reads the video's private fields directly, and autoPlayModerated through its getter, which
     * returns the same field.
     */
    public InternalState(Video orig) {
      this.id = orig.id;
      this.title = orig.title;
      this.loadingState = orig.loadingState;
      this.publicationDateTime = orig.publicationDateTime;
      this.duration = orig.duration;
      this.author = orig.author;
      this.viewCount = orig.viewCount;
      this.format2Url = orig.format2Url;
      this.format3Url = orig.format3Url;
      this.format6Url = orig.format6Url;
      this.format9Url = orig.format9Url;
      this.thumbnailUrl = orig.thumbnailUrl;
      this.autoPlayModerated = orig.isAutoPlayModerated();
    }
  }
}
