/*
 * Backs an expandable Android list whose groups are sections of contacts, each row showing a
 * thumbnail, the username and an online status. Callers add sections with addSection, which sorts
 * each list with ContactComparator and, for the CONTACTS section, appends a sentinel "add contact"
 * row. updateOnlineStatus swaps in a new status map and re-sorts every section. Rows take
 * thumbnails from a bitmap cache. When a bitmap is missing, a background task first looks up the
 * contact's thumbnail URI and then downloads the bitmap, and each completion calls
 * notifyDataSetChanged so the list redraws. The section lists, the status map and the set of
 * in-flight usernames are shared between the view methods and these task callbacks.
 */
package com.google.android.ytremote.adapter;

import android.app.Activity;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.ytremote.R;
import com.google.android.ytremote.backend.logic.PartyModeManager;
import com.google.android.ytremote.backend.logic.YouTubeService;
import com.google.android.ytremote.backend.util.SingleThreadAsyncTask;
import com.google.android.ytremote.logic.AuthenticatedUserService;
import com.google.android.ytremote.model.Contact;
import com.google.android.ytremote.model.ContactOnlineStatus;
import com.google.android.ytremote.model.Username;
import com.google.android.ytremote.task.RetrieveThumbnailTask;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ContactListAdapter extends BaseExpandableListAdapter {
    /**
     * Pairs a section type with the caller's contact list, stored by reference. The adapter later
     * sorts that list, appends to it, replaces items in it and removes items from it in place.
     */
    private static class Section {
        SectionType sectionType;
        List<Contact> contacts;

        public Section(SectionType sectionType, List<Contact> contacts) {
            this.sectionType = sectionType;
            this.contacts = contacts;
        }
    }

    /**
     * Each constant carries the string resource id that getGroupView shows as the group header.
     */
    public static enum SectionType {
        CONTACTS(R.string.youtube_contacts),
        FRIENDS(R.string.youtube_friends),
        PARTY_MEMBERS(R.string.current_party_members);

        private final int caption;

        SectionType(int caption) {
            this.caption = caption;
        }

        public int getCaption() {
            return caption;
        }
    }

    /**
     * Orders contacts as follows: nulls first, then the logged-in user, then ONLINE, then OFFLINE,
     * then any other or missing status, with the ADD_CONTACT sentinel last; ties are broken by
     * lowercase username. For example, with alice ONLINE, bob OFFLINE and carol absent from the
     * map, the order is alice, bob, carol. It reads the adapter's current statusMap field on each
     * compare.
     */
    private final class ContactComparator implements Comparator<Contact> {
        @Override
        public int compare(Contact lhs, Contact rhs) {
            int result;
            if (lhs == null && rhs == null) {
                result = 0;
            } else if (lhs == null) {
                result = -1;
            } else if (rhs == null) {
                result = 1;
            } else if (lhs == ADD_CONTACT) {
                result = 1;
            } else if (rhs == ADD_CONTACT) {
                result = -1;
            } else if (lhs.getUsername().equals(authenticatedUserService.getUserProfile().getUsername())) {
                // The currently logged in user is always the first item on the list.
                result = -1;
            } else if (rhs.getUsername().equals(authenticatedUserService.getUserProfile().getUsername())) {
                // The currently logged in user is always the first item on the list.
                result = 1;
            } else {
                // Users missing from the map get null here, so two users that are both absent
                // count as having the same status.
                ContactOnlineStatus lcs = statusMap.get(lhs.getUsername());
                ContactOnlineStatus rcs = statusMap.get(rhs.getUsername());
                // This also matches two null statuses, which then fall back to name order.
                if (lcs == rcs) {
                    result =
                    lhs.getUsername().toLowerCaseString().compareTo(rhs.getUsername().toLowerCaseString());
                } else if (lcs == ContactOnlineStatus.ONLINE) {
                    result = -1;
                } else if (rcs == ContactOnlineStatus.ONLINE) {
                    result = 1;
                } else if (lcs == ContactOnlineStatus.OFFLINE) {
                    result = -1;
                } else if (rcs == ContactOnlineStatus.OFFLINE) {
                    result = 1;
                } else {
                    // Two different statuses that are neither ONLINE nor OFFLINE (for example
                    // IN_PARTY against null) are ordered by lowercase username.
                    result =
                    lhs.getUsername().toLowerCaseString().compareTo(rhs.getUsername().toLowerCaseString());
                }
            }
            return result;
        }
    }
    /**
     * Tag for the warning logged when a thumbnail URI lookup throws.
     */
    private static final String LOG_TAG = ContactListAdapter.class.getCanonicalName();

    /**
     * Caches the child views of one inflated row and is stored as the row's tag, so recycled rows
     * skip repeated findViewById calls. The thumbnail and username views are found in the
     * constructor; the other views are found on the first call to their getter.
     */
    private class ListRowHolder {
        private final View held;

        private ImageView ivThumbnail;
        private TextView tvUsername;
        private TextView tvStatus;
        private ImageView ivOnlineStatus;
        private ImageView ivDeleteContact;

        public ListRowHolder(View held, Contact contact) {
            super();
            this.held = held;
            ivThumbnail = (ImageView) held.findViewById(R.id.friend_list_thumbnail);
            tvUsername = (TextView) held.findViewById(R.id.friend_list_username);
        }

        /**
         * Found on first use and kept for later rebinds of the same row.
         */
        public ImageView getDeleteContactItem() {
            if (ivDeleteContact == null) {
                ivDeleteContact = (ImageView) held.findViewById(R.id.friend_list_delete_friend);
            }
            return ivDeleteContact;
        }

        public ImageView getOnlineStatus() {
            if (ivOnlineStatus == null) {
                ivOnlineStatus = (ImageView) held.findViewById(R.id.friend_list_user_online_status);
            }
            return ivOnlineStatus;
        }

        public TextView getStatus() {
            if (tvStatus == null) {
                tvStatus = (TextView) held.findViewById(R.id.friend_list_status);
            }
            return tvStatus;
        }

        public ImageView getThumbnail() {
            return ivThumbnail;
        }

        public TextView getUsername() {
            return tvUsername;
        }

    };

    /**
     * Usernames whose thumbnail URI lookup has started, so redrawing a row does not start a second
     * lookup for the same user.
     */
    private final Set<Username> downloadingUsers;

    private final Activity parentActivity;
    /**
     * Sentinel row for adding a contact, recognised by reference identity. Its username is the
     * localized "add contact" text, and its thumbnail is Uri.EMPTY so no lookup is ever made for
     * it.
     */
    private final Contact ADD_CONTACT;
    private final PartyModeManager partyModeManager;
    private final List<Section> sections;
    /**
     * Starts empty and is replaced as a whole, not merged, by updateOnlineStatus.
     */
    private Map<Username, ContactOnlineStatus> statusMap;

    /**
     * Index of the CONTACTS section in sections, or -1 when there is none; isAddContactItem
     * depends on it.
     */
    private int contactsGroupPosition = -1;
    /**
     * Both stay -1 until the first row is bound, then hold that row's thumbnail size, which is
     * passed to every thumbnail download.
     */
    private int desiredHeight = -1;
    private int desiredWidth = -1;
    private final YouTubeService youtubeService;
    private final AuthenticatedUserService authenticatedUserService;

    public ContactListAdapter(Activity parentActivity, YouTubeService youtubeService,
            PartyModeManager partyModeManager,
            AuthenticatedUserService authenticatedUserService) {
        this.parentActivity = parentActivity;
        this.sections = new ArrayList<Section>();
        this.downloadingUsers = new HashSet<Username>();
        this.youtubeService = youtubeService;
        this.partyModeManager = partyModeManager;
        this.authenticatedUserService = authenticatedUserService;
        this.statusMap = Collections.emptyMap();

        ADD_CONTACT = new Contact(new Username(this.parentActivity.getResources().getString(R.string.add_contact)),
                Uri.EMPTY, Contact.Relationship.NONE, Contact.PartyStatus.NONE);
    }

    /**
     * Sorts the given list in place, so it must be mutable; for CONTACTS it must also accept add.
     * The sentinel is appended after sorting, so it ends up last. Adding a second CONTACTS section
     * moves contactsGroupPosition to the newer one. For example, adding CONTACTS when one section
     * already exists sets it to 1.
     */
    public void addSection(List<Contact> contactItems, SectionType sectionType) {
        Collections.sort(contactItems, new ContactComparator());

        if (sectionType == SectionType.CONTACTS) {
            // Save group position of contact items.
            contactsGroupPosition = sections.size();
            contactItems.add(ADD_CONTACT);
        }
        sections.add(new Section(sectionType, contactItems));

        notifyDataSetChanged();
    }

    /**
     * Resets contactsGroupPosition so isAddContactItem cannot match a group from the previous
     * data.
     */
    public void clear() {
        sections.clear();
        contactsGroupPosition = -1;
        notifyDataSetChanged();
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return sections.get(groupPosition).contacts.get(childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return sections.get(groupPosition).contacts.size();
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        // Stays null when childPosition is past the end of the section.
        View returnedView = null;

        if (childPosition >= sections.get(groupPosition).contacts.size()) {
            // childPosition is past the end of the section; no view is returned.
        } else {
            Contact userContact = sections.get(groupPosition).contacts.get(childPosition);

            ListRowHolder holder;
            RelativeLayout relative;

            // A new row is a RelativeLayout with the item layout inflated into it, and its holder
            // is stored as the tag for reuse.
            if (convertView == null) {
                relative = new RelativeLayout(parentActivity);
                parentActivity.getLayoutInflater().inflate(R.layout.contact_list_item, relative);
                holder = new ListRowHolder(relative, userContact);
                relative.setTag(holder);
            } else {
                relative = (RelativeLayout) convertView;
                holder = (ListRowHolder) convertView.getTag();

                // A recycled view without a holder is handed back unchanged, without binding this
                // contact.
                if (holder == null) {
                    return convertView;
                }
            }
            returnedView = relative;

            ImageView thumbnail = holder.getThumbnail();
            // The size is taken once, from the first row bound, and then reused for all downloads.
            if (desiredWidth == -1) {
                desiredWidth = thumbnail.getWidth();
                desiredHeight = thumbnail.getHeight();
            }
            TextView username = holder.getUsername();
            username.setText(userContact.getUsername().toString());

            TextView status = holder.getStatus();
            ImageView onlineStatus = holder.getOnlineStatus();

            // The sentinel row shows only its text; everything else is hidden.
            if (isAddContactItem(groupPosition, childPosition)) {
                status.setVisibility(View.GONE);
                onlineStatus.setVisibility(View.GONE);
                thumbnail.setVisibility(View.GONE);
            } else {
                // Thumbnail URIs have three states. Uri.EMPTY, compared by reference, means the
                // contact has no thumbnail. Null means the URI has not been looked up yet, so a
                // lookup starts. Any other value is looked up in the cache, and a download starts
                // on a miss.
                if (userContact.getThumbnailUri() == Uri.EMPTY) {
                    thumbnail.setImageBitmap(null);
                } else if (userContact.getThumbnailUri() == null) {
                    thumbnail.setImageBitmap(null);
                    retrieveThumbnailUrl(userContact, groupPosition, childPosition);
                } else {
                    Bitmap bitmap = RetrieveThumbnailTask.getFromCache(userContact.getThumbnailUri());
                    if (bitmap != null) {
                        thumbnail.setImageBitmap(bitmap);
                    } else {
                        thumbnail.setImageBitmap(null);
                        loadThumbnail(userContact.getThumbnailUri());
                    }
                }
                // Visibility is set back because a recycled view may previously have shown the
                // sentinel row with these views hidden.
                thumbnail.setVisibility(View.VISIBLE);
                username.setVisibility(View.VISIBLE);
                status.setVisibility(View.VISIBLE);

                if (userContact.getUsername().equals(authenticatedUserService.getUserProfile().getUsername())) {
                    // The status of the currently logged in user is always online.
                    onlineStatus.setVisibility(View.VISIBLE);
                    onlineStatus.setImageResource(R.drawable.presence_online);


                    // The logged-in user's status text depends on whether the party manager
                    // reports this device as host.
                    if (partyModeManager.isHost()) {
                        status.setText(R.string.me_party_host);
                    } else {
                        status.setText(R.string.me);
                    }
                } else if (sections.get(groupPosition).sectionType == SectionType.PARTY_MEMBERS ||
                        userContact.getRelationship() == Contact.Relationship.FRIEND ||
                        userContact.getPartyStatus() == Contact.PartyStatus.PREVIOUS_PARTY_MEMBER) {
                    // Presence is shown for anyone in the party members section, friends, and
                    // previous party members; everyone else has the icon and the status text
                    // hidden.
                    onlineStatus.setVisibility(View.VISIBLE);
                    ContactOnlineStatus cos = statusMap.get(userContact.getUsername());
                    // A missing, OFFLINE or UNKNOWN status all display as offline, with the icon
                    // hidden.
                    if (cos == null || cos == ContactOnlineStatus.OFFLINE || cos == ContactOnlineStatus.UNKNOWN) {
                        onlineStatus.setVisibility(View.GONE);
                        status.setText(ContactOnlineStatus.OFFLINE.getI18Name());
                    } else {
                        onlineStatus.setImageResource(R.drawable.presence_online);
                        // Any status other than ONLINE that reaches this branch displays as
                        // IN_PARTY.
                        if (cos == ContactOnlineStatus.ONLINE) {
                            status.setText(ContactOnlineStatus.ONLINE.getI18Name());
                        } else {
                            status.setText(ContactOnlineStatus.IN_PARTY.getI18Name());
                        }
                    }
                } else {
                    onlineStatus.setVisibility(View.GONE);
                    status.setVisibility(View.GONE);
                }
                // The delete icon carries its contact as a tag, so a click on it can tell which
                // contact to act on.
                ImageView deleteFriend = holder.getDeleteContactItem();
                deleteFriend.setTag(userContact);
            }
        }
        return returnedView;
    }

    @Override
    public Object getGroup(int groupPosition) {
        return sections.get(groupPosition).contacts;
    }

    @Override
    public int getGroupCount() {
        return sections.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    /**
     * Show a view to indicate a subgroup of contacts.
     */
    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        RelativeLayout relative;
        // Reuses a recycled header view when one is given; otherwise it inflates the section
        // layout into a new wrapper.
        if (convertView == null) {
            relative = new RelativeLayout(parentActivity);
            parentActivity.getLayoutInflater().inflate(R.layout.contact_list_section, relative);
        } else {
            relative = (RelativeLayout) convertView;
        }
        TextView section = (TextView) relative.findViewById(R.id.friend_list_section_text);
        section.setText(sections.get(groupPosition).sectionType.getCaption());
        return relative;
    }

    /**
     * Linear scan, which is enough for the few sections this adapter holds.
     */
    public boolean hasSectionType(SectionType sectionType) {
        for (Section section : sections) {
            if (section.sectionType == sectionType) {
                return true;
            }
        }

        return false;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    /**
     * True only for the adapter's own sentinel instance.
     */
    public boolean isAddContact(Contact contact) {
        return contact == ADD_CONTACT;
    }

    /**
     * Relies on the sentinel staying last in the contacts section, which the comparator keeps true
     * across re-sorts.
     */
    public boolean isAddContactItem(int groupPosition, int childPosition) {
        // The "Add Contact" item is the last item of the contacts section.
        return groupPosition == contactsGroupPosition &&
                childPosition == sections.get(groupPosition).contacts.size() - 1;
    }

    /**
     * The answer depends only on the section, so every row in a party members section is
     * unselectable.
     */
    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Current party members are not selectable.
        return sections.get(groupPosition).sectionType != SectionType.PARTY_MEMBERS;
    }

    /**
     * Removes the first equal contact from the first section that holds it, and notifies only when
     * something was removed.
     */
    public void removeContact(Contact contact) {
        for (Section section : sections) {
            if (section.contacts.remove(contact)) {
                notifyDataSetChanged();
                break;
            }
        }
    }

    /**
     * The map is stored as given, and every section is re-sorted so the comparator sees the new
     * statuses before the redraw.
     */
    public void updateOnlineStatus(Map<Username, ContactOnlineStatus> statusMap) {
        this.statusMap = statusMap;
        for (Section section : sections) {
            List<Contact> contacts = section.contacts;
            Collections.sort(contacts, new ContactComparator());
        }
        notifyDataSetChanged();
    }

    /**
     * Does nothing for a null URI or Uri.EMPTY. On a cache hit it only redraws. Otherwise it
     * starts one download per URL, skipping URLs already downloading, and the completion listener
     * redraws so getChildView then finds the bitmap in the cache.
     */
    private void loadThumbnail(Uri thumbnailUri) {
        if (thumbnailUri != null && thumbnailUri != Uri.EMPTY) {
            String url = thumbnailUri.toString();
            if (RetrieveThumbnailTask.getFromCache(url) != null) {
                notifyDataSetChanged();
            } else if (!RetrieveThumbnailTask.isDownloading(url)) {
                RetrieveThumbnailTask task = new RetrieveThumbnailTask(url, new RetrieveThumbnailTask.ThumbnailLoadedListener() {
                    @Override
                    public void onThumbnailLoaded(Bitmap bitmap) {
                        ContactListAdapter.this.notifyDataSetChanged();
                    }
                }, desiredWidth, desiredHeight);
                task.executeSmallTask();
            }
        }
    }

    /**
     * Runs only for a contact whose URI is still null, whose username has no '@', and that has no
     * lookup in flight. The username is marked before the task starts.
     */
    private void retrieveThumbnailUrl(final Contact contact, final int groupPosition, final int childPosition) {
        if (contact.getThumbnailUri() == null &&
                // Usernames containing '@' are skipped.
                !contact.getUsername().toString().contains("@") &&
                !downloadingUsers.contains(contact.getUsername())) {
            downloadingUsers.add(contact.getUsername());
            new SingleThreadAsyncTask<Void, Void, Uri>(contact.getUsername() + "'s thumbnail",
                    SingleThreadAsyncTask.Priority.HIGH) {
                @Override
                protected Uri doInBackground(Void... params) {
                    Uri uri;
                    try {
                        // A null result from the service becomes Uri.EMPTY, which tells the
                        // adapter this contact has no thumbnail; a thrown exception yields null
                        // instead.
                        uri = youtubeService.loadThumbnailUri(contact);
                        if (uri == null) {
                            uri = Uri.EMPTY;
                        }
                    } catch (Exception e) {
                        Log.w(LOG_TAG, "Error loading thumbnail for user: " + contact, e);
                        uri = null;
                    }
                    return uri;
                }

                @Override
                protected void onPostExecute(Uri result) {
                    // A null result skips both the update and the removal from downloadingUsers,
                    // so that username gets no new lookup.
                    if (result != null) {
                        // The position is checked again and the username compared, because the
                        // section may have been cleared, re-sorted or shortened while the task
                        // ran.
                        if (groupPosition < sections.size()) {
                            Section section = sections.get(groupPosition);
                            if (childPosition < section.contacts.size() &&
                                    section.contacts.get(childPosition).getUsername().equals(contact.getUsername())) {
                                // The contact list may be redrawn while the task is performed,
                                // we store the returned thumbnail only if we are on the same
                                // contact list item.
                                section.contacts.set(childPosition, contact.withThumbnail(result));
                            }
                        }

                        // Cleared only after a result was received, so a later redraw may start a
                        // fresh lookup if the URI is still null.
                        downloadingUsers.remove(contact.getUsername());
                    }
                    // Starts the bitmap download for the new URI; Uri.EMPTY and null pass through
                    // without effect.
                    loadThumbnail(result);
                }
            }.execute();
        }
    }
}
