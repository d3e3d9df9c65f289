package com.google.android.ytremote.model;

import android.net.Uri;

import com.google.android.ytremote.util.Nullable;

import java.util.EnumSet;

/**
 * Describes static properties of a station.
 */
public class StationDescription {

    public enum Type {

        // A single, flat queue of videos
        ADHOC,

        ALBUM,

        CHANNEL,

        // A curated playlist created by someone on the server side
        CURATED_PLAYLIST,

        ENTITY,

        // A shared queue between multiple users.
        PARTY_QUEUE,

        // A user editable playlist where items are added and removed by the
        // user.
        PLAYLIST,

        QUEUE,

        RECOMMENDED,

        RELATED,

        SCREEN,

        // A search query.
        SEARCH,

        STANDARD_FEED,

        SUBSCRIPTIONS;

    }
    
    /**
     * Types whose content is shown only to a signed-in user; see requiresAuthentication.
     */
    private static final EnumSet<Type> AUTHENTICATED_STATIONS = EnumSet.of(
            Type.CHANNEL,
            Type.PARTY_QUEUE,
            Type.PLAYLIST,
            Type.RECOMMENDED,
            Type.SUBSCRIPTIONS
            );
    
    private final StationId id;

    private final String name;

    private final StationDescription.Type type;

    private final Uri source;

    public StationDescription(StationId id, String name, StationDescription.Type type) {
        // Defaults the source to Uri.EMPTY, not null.
        this(id, name, type, Uri.EMPTY);
    }
    
    public StationDescription(StationId id, String name, StationDescription.Type type, @Nullable Uri source) {
        this.id = id;
        this.name = name;
        this.type = type;
        this.source = source;
    }

    /**
     * Equality uses only the id; name, type and source are ignored. Because getClass is compared,
     * a PlaylistDescription never equals a plain StationDescription with the same id.
     */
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
        StationDescription other = (StationDescription)obj;
        if (id == null) {
            if (other.id != null) {
                return false;
            }
        } else if (!id.equals(other.id)) {
            return false;
        }
        return true;
    }

    public StationId getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public Uri getSource() {
        return source;
    }

    public StationDescription.Type getType() {
        return type;
    }

    /**
     * Uses only the id, matching equals.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((id == null) ? 0 : id.hashCode());
        return result;
    }

    /**
     * @return Whether content in this station requires authentication in order to be shown
     */
    public boolean requiresAuthentication() {
        // EnumSet.contains returns false for a null type.
        return AUTHENTICATED_STATIONS.contains(getType());
    }

    @Override
    public String toString() {
        return "[" + name + ", " + type.toString() + ", " + id + "]";
    }
}
