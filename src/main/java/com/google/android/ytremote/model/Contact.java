package com.google.android.ytremote.model;

import android.net.Uri;

import com.google.android.ytremote.util.Nullable;

/**
 * Represents a YT user that is on the contacts list of a Google Account.
 * Equality and hash code are based on the username only.
 */
public class Contact {

  /**
   * How to display status in a party.
   */
  public enum PartyStatus {
    INVITED_PARTY_MEMBER, // In a party
    NONE, // Never been a party member.
    PREVIOUS_PARTY_MEMBER // Was once a party member. Currently not a party member.
  }

  /**
   * How contact is related with this user's profile.
   */
  public enum Relationship {
    // Is a contact for the same account.
    CONTACT,
    // Friend.
    FRIEND,
    // Neither a contact nor a friend.
    NONE
  }

  private final Username username;
  @Nullable
  private final Uri thumbnailUri;
  private final Relationship relationship;
  /**
   * Not final, but nothing in this class assigns it after construction; use withPartyStatus to get
   * a changed copy.
   */
  private PartyStatus partyStatus;

  public Contact(final Username username, @Nullable final Uri thumbnailUri,
                 final Relationship relationship,
                 final PartyStatus partyStatus) {
    this.username = username;
    this.thumbnailUri = thumbnailUri;
    this.relationship = relationship;
    this.partyStatus = partyStatus;
  }

  /**
   * Only username is compared, so contacts that differ in relationship, party status or thumbnail
   * are equal, and two null usernames are equal.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null) return false;
    if (getClass() != o.getClass()) return false;
    Contact other = (Contact) o;
    if (username == null) {
      if (other.username != null) return false;
    } else if (!username.equals(other.username)) return false;
    return true;
  }

  public PartyStatus getPartyStatus() {
    return partyStatus;
  }

  public Relationship getRelationship() {
    return relationship;
  }

  /**
   * @return URI to profile picture, may be null.
   */
  @Nullable
  public Uri getThumbnailUri() {
    return thumbnailUri;
  }

  public Username getUsername() {
    return username;
  }

  /**
   * Hashes only username, to match equals: a null username gives 31, otherwise 31 plus the
   * username's hash.
   */
  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    result *= prime;
    if (username == null) result += 0;
    else result += username.hashCode();
    return result;
  }

  /**
   * Changes the status of this contact as it relates to "party".
   * 
   * @return a clone of this contact with new status.
   */
  public Contact withPartyStatus(final PartyStatus status) {
    // This contact is left unchanged, and the copy still equals it because equality uses username
    // only.
    return new Contact(username, thumbnailUri, relationship, status);
  }

  /**
   * Changes the relationship of this contact with this account.
   * 
   * @return a clone of this contact with new relationship.
   */
  public Contact withRelationShip(final Relationship relationship) {
    return new Contact(username, thumbnailUri, relationship, partyStatus);
  }

  /**
   * Changes this contact's thumbnail uri.
   * 
   * @return a copy with the new thumbnail URI.
   */
  public Contact withThumbnail(final Uri newUri) {
    return new Contact(username, newUri, relationship, partyStatus);
  }

  @Override
  public String toString() {
    // Requires a non-null relationship, otherwise this throws NullPointerException.
    return username + "," + relationship.name();
  }
}
