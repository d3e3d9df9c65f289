package com.google.android.ytremote.model;

import android.net.Uri;

import com.google.android.ytremote.util.Nullable;

import java.util.List;

/**
 * Describes (extended) info for playlists
 */
public class PlaylistDescription extends StationDescription {
    
    /**
     * Constant indicating an unknown playlist duration
     */
    private static final int UNKNOWN_DURATION = -1;

    private final int totalDurationSeconds;

    private final int videoCount;

    private final Uri thumbnailUri;
    
    private final List<VideoId> videoIds;

    /**
     * The duration starts as UNKNOWN_DURATION and the video ids as null until withAdditionalInfo
     * fills them in.
     */
    public PlaylistDescription(StationId id, String name, Uri source, Uri thumbnailUri, int videoCount) {
        this(id, name, source, videoCount, UNKNOWN_DURATION, thumbnailUri, null);
    }
    
    public PlaylistDescription(StationId id, String name, Uri source, int videoCount, int totalDurationSeconds,
            Uri thumbnailUri, List<VideoId> videoIds) {
        super(id, name, StationDescription.Type.PLAYLIST, source);
        this.videoCount = videoCount;
        this.totalDurationSeconds = totalDurationSeconds;
        this.thumbnailUri = thumbnailUri;
        // The list is stored as given; null means the ids are unknown.
        this.videoIds = videoIds;
    }

    @Nullable
    public Uri getThumbnailUri() {
        return thumbnailUri;
    }

    /**
     * Returns the total duration of all videos that compose this playlist.
     * For long playlists, i.e. larger than 50 videos, the duration may be approximate.
     * 
     * @return playlist's duration in seconds or {@link #UNKNOWN_DURATION} if this is unknown
     * @see #isTotalDurationPrecise()
     */
    public int getTotalDurationSeconds() {
        return totalDurationSeconds;
    }

    /**
     * The number of videos that compose this play list.
     */
    public int getVideoCount() {
        return videoCount;
    }
    
    /**
     * Returns (possibly partial) list of video Ids that this playlist is comprised of.
     * 
     * @return video Ids that compose this playlist or null if they're unknown
     */
    public List<VideoId> getVideoIds() {
        return videoIds;
    }

    /**
     * Returns whether this playlist holds additional informations like duration and thumbnails
     * @see #getThumbnailUri()
     * @see #getTotalDurationSeconds()
     */
    public boolean hasAdditionalInfo() {
        // A known duration is enough; a null or Uri.EMPTY thumbnail counts as no thumbnail.
        return (totalDurationSeconds != UNKNOWN_DURATION) || (thumbnailUri != null && !Uri.EMPTY.equals(thumbnailUri));
    }
    
    public boolean isTotalDurationPrecise() {
        // For example, 50 videos give a precise duration and 51 give an approximate one.
        return videoCount <= 50;
    }

    /**
     * Returns a new instance with the same id, name and source; totalLength becomes the total
     * duration in seconds.
     */
    public PlaylistDescription withAdditionalInfo(int videoCount, int totalLength, Uri thumbnailUri, List<VideoId> videoIds) {
        return new PlaylistDescription(getId(), getName(), getSource(), videoCount, totalLength, thumbnailUri, videoIds);
    }
}
