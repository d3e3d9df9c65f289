package com.google.android.ytremote.model;

import java.util.List;

/**
 * Represents a station.
 */
public class Station {
    private final StationDescription description;

    private final List<Video> videos;

    public Station(StationDescription description, List<Video> videos) {
        this.description = description;
        this.videos = videos;
    }

    public List<Video> getVideos() {
        return videos;
    }

    public StationDescription getDescription() {
        return description;
    }

    /**
     * Returns the next video in the station, given the current one.
     * 
     * @param currentVideo Index of the currently playing video item.
     * @return The next video in the station.
     */
    public Video nextVideo(int currentVideo) {
        // Valid indexes run from -1 to size - 2, and -1 gives the first video. With 3 videos,
        // index 1 gives video 2 and index 2 gives null.
        if (currentVideo < -1 || currentVideo > videos.size() - 2) {
            return null;
        } else {
            return videos.get(currentVideo + 1);
        }
    }
  
    /**
     * Returns the previous video in the station, given the current one.
     * 
     * @param currentVideo Index of the currently playing video item.
     * @return The previous video in the station.
     */
    public Video prevVideo(int currentVideo) {
        // Valid indexes run from 1 to size, so an index one past the end still gives the last
        // video. With 3 videos, index 3 gives video 2.
        if (currentVideo < 1 || currentVideo > videos.size()) {
            return null;
        } else {
            return videos.get(currentVideo - 1);
        }
    }
    
    /**
     *  Returns the first video in the station
     *  @return The first video in the station, or null if there is none.
     */
    public Video firstVideo() {
        // An empty list returns null rather than throwing.
        if(videos.isEmpty()) {
            return null;
        } else {
            return videos.get(0);
        }
    }
}
