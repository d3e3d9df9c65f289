/*
 * SAX handler that builds a UserProfile from a profile XML document: the username comes from
 * yt:username text, the favorite and subscription counts from gd:feedLink attributes.
 * getParsedData must be called after parsing, and fails if no username was seen.
 */
package com.google.android.ytremote.backend.station;

import com.google.android.ytremote.logic.exception.BackendUnavailableException;
import com.google.android.ytremote.model.UserProfile;
import com.google.android.ytremote.model.Username;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

public class UserPorfileSaxHandler extends DefaultHandler {

    private static final String LOG_TAG = UserPorfileSaxHandler.class.getCanonicalName();

    private Username owner;
    /**
     * Both counts stay 0 when no matching feedLink appears.
     */
    private int subscriptionCount = 0;
    private int favoritesCount = 0;
    private final StringBuilder buffer = new StringBuilder();

    @Override
    public void characters(char[] chars, int start, int length) {
        buffer.append(chars, start, length);
    }

    @Override
    public void endElement(String uri, String localName, String qName) {
        String text = buffer.toString();
        if ("yt:username".equals(qName)) {
            // If several yt:username elements occur, the last one wins.
            owner = new Username(text);
        }
    }

    /**
     * Returns the parsed user profile data.
     * 
     * @throws BackendUnavailableException when no data is found
     * @return new instance of UserProfile
     */
    public UserProfile getParsedData() throws BackendUnavailableException {
        if (owner == null) {
            throw new BackendUnavailableException("No username found in response");
        }
        return new UserProfile(owner, subscriptionCount, favoritesCount);
    }

    @Override
    public void startDocument() {
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) {
        buffer.delete(0, buffer.length());

        if ("gd:feedLink".equals(qName)) {
            String rel = attributes.getValue("rel");
            if (rel != null) {
                // Matching is by substring of rel, and favorites is tested first, so a rel
                // containing both names sets only favoritesCount.
                if (rel.contains("user.favorites")) {
                    // Integer.parseInt throws NumberFormatException when countHint is absent or
                    // not a decimal number; e.g. "12" gives 12.
                    favoritesCount = Integer.parseInt(attributes.getValue("countHint"));
                } else  if (rel.contains("user.subscriptions")) {
                    subscriptionCount = Integer.parseInt(attributes.getValue("countHint"));
                }
            }
        }
    }
}
