package com.google.android.ytremote.model;

import android.net.Uri;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Mutable data container with all <code>Contact</code>s known to the application, grouped by
 * account.
 */
public class Contacts {

  /**
   * Per-account maps created in this class are LinkedHashMaps, so each account's contacts keep
   * insertion order; the order of accounts is not defined.
   */
  private final Map<GoogleAccountName, Map<Username, Contact>> allContacts;

  public Contacts() {
    allContacts =
        new HashMap<GoogleAccountName, Map<Username, Contact>>();
  }

  /**
   * Keeps the given map itself, so changes made through either reference are seen by both.
   */
  public Contacts(Map<GoogleAccountName, Map<Username, Contact>> allContacts) {
    this.allContacts = allContacts;
  }

  public void add(GoogleAccountName account, Contact contact) {
    if (!allContacts.containsKey(account)) {
      allContacts.put(account,
          new LinkedHashMap<Username, Contact>());
    }

    // A contact whose username is already present replaces the old entry but keeps the old
    // position in the LinkedHashMap.
    allContacts.get(account).put(contact.getUsername(), contact);
  }

  /**
   * All contacts known to all users. If there is an identical user in the contact list of several
   * users, it will appear just once in this list.
   * 
   * @param account account owner of the query (defines what the order will be).
   * @return Contacts list.
   */
  public Collection<Contact> getAllContacts(GoogleAccountName account) {
    // The requesting account's contacts come first. Contacts of other accounts follow,
    // deduplicated by username with the first one seen winning, in no defined account order.
    Collection<Contact> all = new ArrayList<Contact>();
    Set<Username> yetAdded = new HashSet<Username>();

    if (allContacts.containsKey(account)) {
      all.addAll(allContacts.get(account).values());
      yetAdded.addAll(allContacts.get(account).keySet());
    }
    for (GoogleAccountName user : allContacts.keySet()) {
      // account must not be null, or this throws NullPointerException.
      if (account.equals(user)) {
        continue;
      }

      for (Contact contact : allContacts.get(user).values()) {
        if (yetAdded.contains(contact.getUsername())) {
          continue;
        }

        // Users falling back here because they are not a contact for the user that requests looking
        // up should show up as "regular" Contact.
        if (contact.getRelationship() == Contact.Relationship.FRIEND) {
          // Only the returned copy is downgraded; the stored contact stays FRIEND.
          all.add(contact.withRelationShip(Contact.Relationship.CONTACT));
        } else {
          all.add(contact);
        }

        yetAdded.add(contact.getUsername());
      }
    }
    return all;
  }

  /**
   * Looks up a contact by name on the list of contacts known to an account.
   */
  public Contact getContactByName(GoogleAccountName account, Username username) {
    // Throws NullPointerException for an account with no entry; check hasContacts first.
    return allContacts.get(account).get(username);
  }

  /**
   * Returns all contacts that are stored for an account.
   */
  public Collection<Contact> getContacts(GoogleAccountName account) {
    // Live view of the stored map, with the same NullPointerException for an unknown account.
    return allContacts.get(account).values();
  }

  public boolean hasContacts(GoogleAccountName user) {
    return allContacts.containsKey(user) && !allContacts.get(user).isEmpty();
  }

  /**
   * Merges an account's data into the existing contacts container.
   * 
   * @param account account that the merge's data belongs to.
   * @param newContacts new contacts to merge.
   * @param replaceCurrentContacts whether to remove contacts previously added to the registry but
   *        not contained in the new contacts.
   * @return same instance, mutable.
   */
  public Contacts mergeContacts(GoogleAccountName account, Collection<Contact> newContacts,
                                boolean replaceCurrentContacts) {

    // Must be read before the put below, so that replace mode can still fill missing fields from
    // the old contacts.
    Map<Username, Contact> existingContacts = allContacts.get(account);
    if (existingContacts == null) {
      existingContacts = new LinkedHashMap<Username, Contact>();
      allContacts.put(account, existingContacts);
    }
    Map<Username, Contact> newContactsMap;
    if (replaceCurrentContacts) {
      newContactsMap = new LinkedHashMap<Username, Contact>();
      // Old contacts not present in newContacts are dropped here.
      allContacts.put(account, newContactsMap);
    } else {
      newContactsMap = existingContacts;
    }
    for (Contact newContact : newContacts) {
      if (!existingContacts.containsKey(newContact.getUsername())) {
        newContactsMap.put(newContact.getUsername(), newContact);
      } else {
        // Will only fill "more" information into the old contact.
        Contact oldContact = existingContacts.get(newContact.getUsername());

        // Null or NONE in the new contact means "unknown" and keeps the old value. For example,
        // old (thumb A, FRIEND, INVITED) merged with new (null, NONE, PREVIOUS) gives (A, FRIEND,
        // PREVIOUS).
        Uri resolvedThumbnailUri =
            newContact.getThumbnailUri() == null ? oldContact.getThumbnailUri() :
                newContact.getThumbnailUri();
        Contact.Relationship resolvedRelationship =
            newContact.getRelationship() == Contact.Relationship.NONE ? oldContact.getRelationship() :
                newContact.getRelationship();
        Contact.PartyStatus resolvedPartyStatus =
            newContact.getPartyStatus() == Contact.PartyStatus.NONE ? oldContact.getPartyStatus() :
                newContact.getPartyStatus();

        Contact resolvedContact =
            new Contact(newContact.getUsername(), resolvedThumbnailUri, resolvedRelationship,
                resolvedPartyStatus);
        newContactsMap.put(newContact.getUsername(), resolvedContact);
      }
    }
    return this;
  }

  public Contact remove(GoogleAccountName account, Contact contact) {
    Map<Username, Contact> removeFrom = allContacts.get(account);
    // Returns null when the account is unknown or the username is absent.
    return removeFrom == null ? null : removeFrom.remove(contact.getUsername());
  }

  public Collection<GoogleAccountName> users() {
    // Live key view of the internal map, not a copy.
    return allContacts.keySet();
  }

  @Override
  public String toString() {
    return allContacts.toString();
  }
}
