/*
 * Holds one tweet: its author, the author's profile image, its text and its publication time. The
 * constructor passes every argument through Preconditions.checkNotNull, and the fields are final
 * with getters only.
 */
package com.google.android.ytremote.model;

import android.net.Uri;

import com.google.android.ytremote.util.Preconditions;

import java.util.Date;

public class Tweet {

    private final Username author;

    private final Uri imageUrl;

    private final String text;

    private final Date publicationDateTime;

    public Tweet(Username author, Uri imageUrl, String text, Date created) {
        this.author = Preconditions.checkNotNull(author);
        this.imageUrl = Preconditions.checkNotNull(imageUrl);
        this.text = Preconditions.checkNotNull(text);
        this.publicationDateTime = Preconditions.checkNotNull(created);
    }
    
    public Username getAuthor() {
        return author;
    }

    /**
     * Exposes the stored image URI under the name profile image URL.
     */
    public Uri getProfileImageUrl() {
        return imageUrl;
    }

    public String getText() {
        return text;
    }

    public Date getPublicationDateTime() {
        return publicationDateTime;
    }
}
