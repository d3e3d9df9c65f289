/*
 * Holds an immutable snapshot of remote playback: the current video, the station it plays from,
 * the playback position and whether it is playing. Instances come from the nested Builder, which
 * either starts from defaults (no video, the QUEUE station, position 0.0, not playing) or copies
 * an existing state so that single fields can be changed. Equality compares all four fields. The
 * hash mixes only the playing flag, the position bits and the video, so states that are equal
 * still hash equally.
 */
package com.google.android.ytremote.model;

import com.google.android.ytremote.util.Preconditions;

import java.io.Serializable;

public class PlayState implements Serializable {
    /**
     * Represents an empty/none playing state.
     */
    public static final PlayState NONE = new Builder().build();

    /**
     * Represents video playing state specific values.
     */
    public enum PlayingState {
        PLAYING,

        PAUSED,

        STOPPED
    }

    /**
     * Builder for immutable PlayState instances.
     */
    public static class Builder {
        /**
         * May stay null; NONE is built with no video, and equals and hashCode both accept a null
         * video.
         */
        private VideoId video;

        /**
         * This version plays only from the queue, so the queue is the default station.
         */
        private StationId station = StationId.QUEUE;

        private double playbackPosition;

        private boolean isPlaying;

        /**
         * Creates a builder initialized with the values of an existing PlayState.
         */
        public Builder(PlayState orig) {
            // Rejects a null source before any field is copied, so a half-filled builder never
            // results.
            Preconditions.checkNotNull(orig);
            video = orig.video;
            station = orig.station;
            playbackPosition = orig.playbackPosition;
            isPlaying = orig.isPlaying;
        }

        public Builder() {
        }

        public Builder setVideo(VideoId video) {
            this.video = video;
            return this;
        }

        public Builder setStation(StationId station) {
            this.station = station;
            return this;
        }

        public Builder setPlaybackPosition(double playbackPosition) {
            this.playbackPosition = playbackPosition;
            return this;
        }

        public Builder setPlaying(boolean isPlaying) {
            this.isPlaying = isPlaying;
            return this;
        }

        public PlayState build() {
            return new PlayState(this);
        }
    }

    private final VideoId video;

    private final StationId station;

    private final double playbackPosition;

    private final boolean isPlaying;

    /**
     * Copies the builder's current values, so changing the builder after build() does not alter
     * states already built.
     */
    public PlayState(Builder builder) {
        video = builder.video;
        station = builder.station;
        playbackPosition = builder.playbackPosition;
        isPlaying = builder.isPlaying;
    }

    public boolean isPlaying() {
        return isPlaying;
    }

    public VideoId getVideo() {
        return video;
    }

    public StationId getStation() {
        return station;
    }

    public double getPlaybackPosition() {
        return playbackPosition;
    }

    @Override
    public int hashCode() {
        int result = 1;
        // 1231 and 1237 are the values Boolean.hashCode uses for true and false.
        result = 31 * result + (isPlaying ? 1231 : 1237);
        // The 64 position bits are folded into an int by XORing the high half onto the low half,
        // as Double.hashCode does.
        long temp = Double.doubleToLongBits(playbackPosition);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        result = 31 * result + ((video == null) ? 0 : video.hashCode());
        result = 31 * result + (int) (temp ^ (temp >>> 32));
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
        PlayState other = (PlayState) obj;
        if (isPlaying != other.isPlaying) {
            return false;
        }
        // Compares raw bits rather than using ==, so NaN equals NaN while 0.0 and -0.0 count as
        // different positions, matching the bits that hashCode uses.
        if (Double.doubleToLongBits(playbackPosition) != Double.doubleToLongBits(other.playbackPosition)) {
            return false;
        }
        if (video == null) {
            if (other.video != null) {
                return false;
            }
        } else if (!video.equals(other.video)) {
            return false;
        }
        if (station == null) {
            if (other.station != null) {
                return false;
            }
        } else if (!station.equals(other.station)) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        return "Video: " + getVideo() + ", isPlaying: " + isPlaying + ", currentTime: " + playbackPosition;
    }
}
