/*
 * Base for identifiers that wrap a non-null string; equality and hash follow that string, and
 * toString returns it. equals checks only instanceof StringId, so ids of different subclasses with
 * the same text, such as a ScreenId and a TopicId, compare equal.
 */
package com.google.android.ytremote.model;

import com.google.android.ytremote.util.Preconditions;

import java.io.Serializable;

public abstract class StringId implements Serializable {
    private final String id;

    public StringId(String id) {
        Preconditions.checkNotNull(id);
        this.id = id;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof StringId)) {
            return false;
        }
        StringId other = (StringId)o;
        return this.id.equals(other.id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    @Override
    public String toString() {
        return id;
    }
}
