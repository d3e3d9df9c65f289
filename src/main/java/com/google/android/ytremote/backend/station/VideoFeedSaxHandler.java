/*
 * Turns an Atom video feed, parsed by SAX, into a list of videos. Each entry start tag opens a
 * fresh Video.Builder and resets the per-entry flags. Start tags with attributes and end tags with
 * text then fill that builder. The entry end tag keeps the video only if it had a duration, is not
 * marked deleted and is not region-restricted for the country fixed at construction. Read
 * getParsedData after the parse.
 */
package com.google.android.ytremote.backend.station;

import android.net.Uri;
import android.util.Log;

import com.google.android.ytremote.backend.logic.CountryService;
import com.google.android.ytremote.model.Username;
import com.google.android.ytremote.model.Video;
import com.google.android.ytremote.model.VideoId;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Used to extract the information we are interested in from an Atom video feed.
 */
/* pkg */class VideoFeedSaxHandler extends DefaultHandler {
  private static final String LOG_TAG = VideoFeedSaxHandler.class.getCanonicalName();
  /** Date format used in all station documents. */
  static final SimpleDateFormat RFC_3339 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
  static {
    // The pattern treats the trailing Z as a literal, so the zone must be set to UTC for the
    // parsed instant to be correct.
    RFC_3339.setTimeZone(TimeZone.getTimeZone("UTC"));
  }

  private final List<Video> videos;
  private final StringBuilder buffer;
  private Video.Builder currentVideo;
  private boolean hasDuration;
  private boolean isDeleted;
  private String restriction;
  private final String countryCode;
  private boolean isRestrictionDeny;

  public VideoFeedSaxHandler(final CountryService countryService) {
    super();
    // Upper-cased with Locale.US so it matches the upper-cased restriction text in isRestricted
    // whatever the device locale is.
    this.countryCode = countryService.getCountry().toUpperCase(Locale.US);
    videos = new ArrayList<Video>();
    buffer = new StringBuilder();
  }

  // DefaultHandler

  @Override
  public void characters(final char[] chars, final int start, final int length) {
    buffer.append(chars, start, length);
  }

  @Override
  public void endDocument() {
    return;
  }

  @Override
  public void endElement(final String namespaceUri, final String localName, final String name) {
    if (name.equals("entry")) {
      // Entries without duration, restricted or deleted entries are skipped.
      if (hasDuration) {
        // A skipped entry's builder is simply dropped, because the next entry start tag replaces
        // currentVideo.
        if (!isRestricted() && !isDeleted) {
          Video video = currentVideo.build();
          videos.add(video);
        }
      }
    } else if (currentVideo != null) {
      // Feed-level elements such as the feed's title come before any entry and are skipped.
      String value = buffer.toString();
      if (name.equals("title")) {
        currentVideo.setTitle(value);
      } else if (name.equals("yt:uploaded")) {
        try {
          Date uploaded = RFC_3339.parse(value);
          currentVideo.setPublicationDateTime(uploaded);
        } catch (ParseException e) {
          Log.w(LOG_TAG, "Error parsing publication date: " + value);
          // An unparseable upload time falls back to the current time instead of leaving the date
          // unset or ending the parse.
          currentVideo.setPublicationDateTime(new Date()); // now
        }
      } else if (name.equals("yt:videoid")) {
        currentVideo.setId(new VideoId(value));
      } else if (name.equals("media:restriction")) {
        // The element text is the country list that isRestricted searches; the relationship
        // attribute was already read at this element's start tag.
        restriction = value;
      } else if (name.equals("media:credit")) {
        currentVideo.setAuthor(new Username(value));
      }
    }
  }

  /**
   * Returns the handler's own list, which grows as entry end tags are reached.
   */
  public List<Video> getParsedData() {
    return videos;
  }

  @Override
  public void startDocument() {
    return;
  }

  @Override
  public void startElement(final String namespaceUri, final String localName, final String name,
      final Attributes attributes) {
    buffer.delete(0, buffer.length());

    if (name.equals("entry")) {
      // Parsing a single entry.
      currentVideo = new Video.Builder();
      currentVideo.setLoadingState(Video.LoadingState.FULL);
      restriction = null;
      hasDuration = false;
      isDeleted = false;
    } else if (name.equals("yt:state")) {
      if ("deleted".equals(attributes.getValue("name"))) {
        isDeleted = true;
      }
    } else if (name.equals("media:content")) {
      // Only the URLs of formats 2, 3, 6 and 9 are kept.
      String urlStr = attributes.getValue("url");
      // Writes to currentVideo, so it relies on media:content appearing inside an entry. Formats
      // other than the four handled ones are ignored.
      switch (Integer.parseInt(attributes.getValue("yt:format"))) {
        case 9:
          currentVideo.setFormat9Url(Uri.parse(urlStr));
          break;
        case 6:
          currentVideo.setFormat6Url(Uri.parse(urlStr));
          break;
        case 3:
          currentVideo.setFormat3Url(Uri.parse(urlStr));
          break;
        case 2:
          currentVideo.setFormat2Url(Uri.parse(urlStr));
          break;
        default:
          break;
      }
    } else if (name.equals("media:thumbnail")) {
      String urlStr = attributes.getValue("url");

      if (urlStr != null) {
        currentVideo.setThumbnailUrl(Uri.parse(urlStr));
      }
    } else if (name.equals("media:restriction")) {
      // Note the we obey the country only if we know it.
      isRestrictionDeny = "deny".equalsIgnoreCase(attributes.getValue("relationship"));
    } else if (name.equals("yt:duration")) {
      // Only a yt:duration element makes an entry eligible to be kept.
      hasDuration = true;
      currentVideo.setDuration(Long.parseLong(attributes.getValue("seconds")));
    } else if (name.equals("yt:statistics")) {
      currentVideo.setViewCount(Long.parseLong(attributes.getValue("viewCount")));
    } else if (name.equals("yt:accessControl")) {
      currentVideo.setAutoPlayModerated(
          "moderated".equalsIgnoreCase(attributes.getValue("permission")));
    }
  }

  private boolean isRestricted() {
    // Applies only when the entry lists countries and the country is known. With deny, the video
    // is hidden if the list contains the country; with any other relationship, it is hidden if the
    // list lacks it. Example: for country DE, the text FR DE with deny gives true == true, so it
    // is restricted; the text US with allow gives false == false, so it is restricted too. The
    // test is a substring match.
    return null != restriction
        && null != countryCode
        && 0 != countryCode.length()
        && isRestrictionDeny == restriction.toUpperCase(Locale.US).contains(countryCode);
  }
}
