package com.google.android.ytremote.model;

import com.google.android.ytremote.util.Preconditions;

import java.io.Serializable;

/**
 * A {@link PlaylistId} uniquely identifies a particular playlist.
 */
public class PlaylistId extends StringId implements Serializable {
    /**
     * For example, "PL-ab.c" becomes "PL-ab_c"; a null id fails before the replacement.
     */
    public PlaylistId(String id) {
        // Replace all characters other than letters, digits, '_' and '-' with '_'.
        super(Preconditions.checkNotNull(id).replaceAll("[^A-Za-z0-9_-]", "_"));
    }
}
