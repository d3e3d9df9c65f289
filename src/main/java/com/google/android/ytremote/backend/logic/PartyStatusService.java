package com.google.android.ytremote.backend.logic;

/**
 * Interface that defines the service to retrieve the mode of the current
 * playback such as solo / party / party host.
 */
public interface PartyStatusService {

    /**
     * Does not tell host from member; it only reports whether playback is in a party rather than
     * solo.
     */
    public boolean isInPartyMode();
}
