/*
 * Represents a media stream as an immutable value holding a URI, a quality tag and an optional
 * byte size, plus an offline flag taken from the URI scheme. Equality and hashing use only the
 * URI. The nested builder and buildUpon let a caller copy a stream and change some fields.
 */
package com.google.android.youtube.player;

import android.net.Uri;

import com.google.android.ytremote.util.Preconditions;

public class Stream {

    /**
     * This enum represents the different qualities available for a stream.
     */
    public enum Quality {
        /**
         * UNKNOWN is the quality the one-argument constructor assigns.
         */
        STREAM_240P, STREAM_360P, STREAM_405P, STREAM_480P, STREAM_720P, DOWNLOAD_720P, UNKNOWN
    }

    public final Uri uri;
    public final Quality quality;
    public final long sizeInBytes;
    /**
     * True only when the URI scheme is exactly "file".
     */
    public final boolean isOffline;

    public Stream(Uri uri, Quality quality, long sizeInBytes) {
        this.uri = Preconditions.checkNotNull(uri);
        this.quality = Preconditions.checkNotNull(quality);
        // Only this constructor takes a size, and it must be positive; the other constructors
        // store 0.
        Preconditions.checkArgument(sizeInBytes > 0);
        this.sizeInBytes = sizeInBytes;
        this.isOffline = "file".equals(uri.getScheme());
    }

    public Stream(Uri uri, Quality quality) {
        this.uri = Preconditions.checkNotNull(uri);
        this.quality = Preconditions.checkNotNull(quality);
        this.sizeInBytes = 0;
        this.isOffline = "file".equals(uri.getScheme());
    }

    public Stream(Uri uri) {
        this.uri = Preconditions.checkNotNull(uri);
        this.quality = Quality.UNKNOWN;
        this.sizeInBytes = 0;
        this.isOffline = "file".equals(uri.getScheme());
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Stream)) {
            return false;
        }
        Stream other = (Stream) o;
        // Quality and size are ignored, so two streams at one URI with different qualities are
        // equal, consistent with hashCode.
        return uri.equals(other.uri);
    }

    @Override
    public int hashCode() {
        return uri.hashCode();
    }

    @Override
    public String toString() {
        return "[" + uri + ", " + quality + ", " + sizeInBytes + "]";
    }

    /**
     * A Builder for {@link Stream}.
     */
    public static final class Builder {

        private Uri uri;
        private Quality quality;
        private long sizeInBytes;

        public Builder uri(Uri uri) {
            this.uri = uri;
            return this;
        }

        public Builder quality(Quality quality) {
            this.quality = quality;
            return this;
        }

        public Builder sizeInBytes(long sizeInBytes) {
            this.sizeInBytes = sizeInBytes;
            return this;
        }

        public Stream build() {
            // A size of 0 or a negative size goes to the two-argument constructor and becomes 0,
            // so the positive-size check is never hit from here.
            return sizeInBytes > 0 ? new Stream(uri, quality, sizeInBytes)
                    : new Stream(uri, quality);
        }
    }

    /**
     * A Builder for {@link Stream} pre-filled from a source Stream.
     */
    public Builder buildUpon() {
        // With a stored size of 0, build takes the two-argument path, so the copy keeps size 0;
        // isOffline is recomputed from the URI.
        return new Builder().uri(uri).quality(quality).sizeInBytes(sizeInBytes);
    }
}
