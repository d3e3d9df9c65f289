/*
 * Declares the operations for a party session: starting or joining one, switching into it with a
 * session token and playlist, inviting and declining, adding, removing or replacing members,
 * querying host and lounge status, and ending it. Sending an invite and starting party mode take a
 * CloudService.OnSendMessageResult callback.
 */
package com.google.android.ytremote.backend.logic;

import com.google.android.ytremote.model.PlayState;
import com.google.android.ytremote.model.Username;
import com.google.android.ytremote.model.Video;

import java.util.List;
import java.util.Set;

public interface PartyModeManager {

    public void setPartyMembers(Set<Username> partyMembers);

    public void sendInvite(Username user, CloudService.OnSendMessageResult onSuccess);

    public Set<Username> getPartyMembers();

    public void declineInvitation(Username from);

    public void addPartyMember(Username username);

    public void endPartyMode();

    public void joinParty(Username partyHost, String sessionToken);

    public void initPartyMode(PlayState currentPlayState, List<Video> playlist, String currentUserToken,
                    Username myUserName, CloudService.OnSendMessageResult onSuccess);

    public void switchToPartyMode(String sessionToken, List<String> playlist);

    public void removePartyMember(Username username);

    public void requestLoungeStatus();

    public boolean isHost();

    public Username getHost();
}
