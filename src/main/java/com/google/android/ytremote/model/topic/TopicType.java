/*
 * Lists topic kinds, with UNKNOWN as the fallback that the model constructors and fromString use.
 */
package com.google.android.ytremote.model.topic;

public enum TopicType {

    UNKNOWN,
    ARTIST,
    ALBUM,
    SONG,
    WRITER,
    ACTOR,
    DIRECTOR,
    PRODUCT,
    TV_PROGRAM,
    MOVIE,
    WIKIPEDIA_ENTRY,
    GENRE,
    PRODUCER,
    INTERVIEWER,
    GEO_ATTRACTION,
    GEO_LOCATION,
    CHARACTER,
    BAND,
    TV_EPISODE;

    /**
     * valueOf is case-sensitive and throws on unknown or null input; catching any exception maps
     * both to UNKNOWN, so "MOVIE" gives MOVIE but "movie" gives UNKNOWN.
     */
    public static TopicType fromString(String string) {
        TopicType toReturn;
        try {
        toReturn = TopicType.valueOf(string);
        } catch (Exception e) {
            toReturn = UNKNOWN;
        }
        return toReturn;
    }
}
