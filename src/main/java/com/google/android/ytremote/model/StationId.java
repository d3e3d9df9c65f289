package com.google.android.ytremote.model;

import com.google.android.ytremote.util.Preconditions;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

/**
 * A {@link StationId} uniquely identifies a particular playlist or queue of
 * videos that the user may want to view.
 */
public class StationId extends StringId implements Serializable {

    /**
     * This StationId represents the queue.
     */
    public static final StationId QUEUE = new StationId("Queue");

    /**
     * This StationId represents the external Youtube URLs that was resolved
     */
    public static final StationId EXTERNAL = new StationId("External");

    /**
     * This StationId represents the history.
     */
    public static final StationId HISTORY = new StationId("History");

    /**
     * The identifier of the search stations that represents station promos.
     */
    public static final StationId SEARCH_PROMO = new StationId("Fake Search Station 818jakall7ja7ja7");

    /**
     * The StationIds for static stations
     */
    public static final Set<StationId> STATIC_STATIONS = new HashSet<StationId>();
    static {
        // EXTERNAL is not added, so it is not treated as a static station.
        STATIC_STATIONS.add(QUEUE);
        STATIC_STATIONS.add(HISTORY);
        STATIC_STATIONS.add(SEARCH_PROMO);
    }

    /**
     * Every character other than letters, digits and '_' becomes '_', so "#" separators and spaces
     * turn into underscores. A null id fails before the replacement.
     */
    public StationId(String id) {
        // Replace all characters other than letters, digits and '_' with '_'.
        super(Preconditions.checkNotNull(id).replaceAll("[^A-Za-z0-9_]", "_"));
    }

    /**
     * A station ID builder should be used to construct station IDs of different
     * types.
     */
    public static class Builder {

        private String name;

        private TopicId topicId;

        private StationDescription.Type type;

        private Username username;

        private VideoId videoId;

        /**
         * Type is required. Fields are appended in a fixed order: type, username, video id, topic
         * id, then name. Each set field gets a "#" prefix. For example, PLAYLIST with username u1
         * and video x gives "PLAYLIST#u1#x", which is stored as "PLAYLIST_u1_x".
         */
        public StationId build() {
            Preconditions.checkNotNull(type);
            
            // Ignore username in station ID when type does not need it.
            if (type != StationDescription.Type.SUBSCRIPTIONS && type != StationDescription.Type.RECOMMENDED
                    && type != StationDescription.Type.PLAYLIST) {
                // Only SUBSCRIPTIONS, RECOMMENDED and PLAYLIST ids carry a username. For other
                // types the username is dropped, so they do not vary by user.
                username = null;
            }
            
            // The ID is the type followed by all set params appended
            return new StationId(type + toString(username) + toString(videoId) + toString(topicId) + toString(name));
        }

        public Builder setName(String name) {
            this.name = name;
            return this;
        }

        public Builder setTopicId(TopicId topicId) {
            this.topicId = topicId;
            return this;
        }

        public Builder setType(StationDescription.Type type) {
            this.type = type;
            return this;
        }

        public Builder setUsername(Username username) {
            this.username = username;
            return this;
        }

        public Builder setVideoId(VideoId id) {
            this.videoId = id;
            return this;
        }

        /**
         * If non-null, returns a string representing that object in context
         * of building a station ID.
         */
        private String toString(Object obj) {
            // An unset field adds nothing, not even a separator.
            return (obj != null) ? "#" + obj.toString() : "";
        }
    }
}
