/*
 * SAX handler that collects one Contact per entry element in a parsed XML feed. Text between tags
 * is gathered in a buffer cleared at every start tag, and each closing tag reads it to set the
 * username or friend flag, which the closing entry tag turns into a Contact.
 */
package com.google.android.ytremote.backend.station;

import com.google.android.ytremote.model.Contact;
import com.google.android.ytremote.model.Username;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

public class ContactsSaxHandler extends DefaultHandler {

    private boolean isFriend;
    private Username username;
    private final StringBuilder buffer = new StringBuilder();
    /**
     * Grows with every entry and is returned directly by getParsedData.
     */
    private List<Contact> result = new ArrayList<Contact>();

    @Override
    public void characters(char[] chars, int start, int length) {
        buffer.append(chars, start, length);
    }

    @Override
    public void endElement(String uri, String localName, String qName) {
        String text = buffer.toString();
        if (qName.equals("yt:username")) {
            username = new Username(text);
        } else if ("yt:status".equals(qName)) {
            // Only the exact text "accepted" marks a friend; any other status leaves the entry a
            // plain contact.
            if ("accepted".equals(text)) {
                isFriend = true;
            }
        } else if (qName.equals("entry")) {
            result.add(new Contact(username, null, isFriend ? Contact.Relationship.FRIEND
                            : Contact.Relationship.CONTACT, Contact.PartyStatus.NONE));
        }
    }

    public List<Contact> getParsedData() {
        return result;
    }

    @Override
    public void startDocument() {
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) {
        buffer.delete(0, buffer.length());
        if (qName.equals("entry")) {
            // reset for each contact entry
            isFriend = false;
        }
    }
}
