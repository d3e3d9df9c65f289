/*
 * Builds a user profile from a SAX parse of a profile document. Start tags clear a shared text
 * buffer and read the subscription and favorite counts from feed-link attributes. End tags turn
 * the buffered text of the username element into the owner. After the parse, getParsedData
 * combines the three values and refuses to return a profile that has no username.
 */
package com.google.android.ytremote.backend.station;

import com.google.android.ytremote.logic.exception.BackendUnavailableException;
import com.google.android.ytremote.model.UserProfile;
import com.google.android.ytremote.model.Username;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * A {@link UserProfile} parser.
 *
 */
public class UserProfileSaxHandler extends DefaultHandler {
  private static final String LOG_TAG = UserProfileSaxHandler.class.getCanonicalName();

  /**
   * Document parsing buffer.
   */
  private final StringBuilder buffer;

  private Username owner;

  /**
   * Stays 0 when the response has no matching feed link, and the same holds for favoritesCount.
   */
  private int subscriptionCount = 0;

  private int favoritesCount = 0;

  public UserProfileSaxHandler() {
    super();
    buffer = new StringBuilder();
  }

  // DefaultHandler

  /*
   * (non-Javadoc)
   *
   * @see org.xml.sax.helpers.DefaultHandler#characters(char[], int, int)
   */
  @Override
  public void characters(final char[] chars, final int start, final int length) {
    buffer.append(chars, start, length);
  }

  /*
   * (non-Javadoc)
   *
   * @see org.xml.sax.helpers.DefaultHandler#endElement(java.lang.String,
   * java.lang.String, java.lang.String)
   */
  @Override
  public void endElement(final String namespaceUri, final String localName, final String name) {
    String value = buffer.toString();
    // The name parameter is compared as a qualified name, so matching relies on the document using
    // the yt prefix. The buffer holds only the text seen since the latest start tag, which for
    // this leaf element is the username.
    if ("yt:username".equals(name)) {
      owner = new Username(value);
    }
  }

  public UserProfile getParsedData() throws BackendUnavailableException {
    if (owner == null) {
      throw new BackendUnavailableException("No username found in response");
    }
    return new UserProfile(owner, subscriptionCount, favoritesCount);
  }

  /*
   * (non-Javadoc)
   *
   * @see org.xml.sax.helpers.DefaultHandler#startDocument()
   */
  @Override
  public void startDocument() {
    // Nothing to do.
  }

  /*
   * (non-Javadoc)
   *
   * @see org.xml.sax.helpers.DefaultHandler#startElement(java.lang.String,
   * java.lang.String, java.lang.String, org.xml.sax.Attributes)
   */
  @Override
  public void startElement(final String namespaceUri, final String localName,
      final String name, final Attributes attributes) {
    // Clearing at every start tag keeps text from earlier elements out of the next end-tag value.
    buffer.delete(0, buffer.length());

    if ("gd:feedLink".equals(name)) {
      String relationship = attributes.getValue("rel");
      if (relationship != null) {
        // The rel value is matched by substring. The countHint attribute must be numeric whenever
        // such a rel appears, because Integer.parseInt throws NumberFormatException on null or
        // non-numeric text.
        if (relationship.contains("user.favorites")) {
          favoritesCount = Integer.parseInt(attributes
              .getValue("countHint"));
        } else if (relationship.contains("user.subscriptions")) {
          subscriptionCount = Integer.parseInt(attributes
              .getValue("countHint"));
        }
      }
    }
  }
}
