/*
 * Describes a user by username, subscription count and favorites count. equals and hashCode use
 * only the username, so the counts never affect identity. Two shared instances with zero counts
 * are provided: one for the unlinked account and one under the username "default".
 */
package com.google.android.ytremote.model;

import com.google.android.ytremote.util.Preconditions;

public class UserProfile {

    /**
     * Both shared profiles are created when the class initializes and are then reused as fixed
     * values.
     */
    public static final UserProfile LIGHTWEIGHT_ACCOUNT = new UserProfile(Username.UNLINKED_GAIA_USER, 0, 0);

    public static final UserProfile UNKOWN_USER = new UserProfile(new Username("default"), 0, 0);

    private final int subscriptionCount;

    private final int favoritesCount;

    private final Username username;

    public UserProfile(Username username, int subscriptionCount, int favoritesCount) {
        // The username passes through Preconditions.checkNotNull because it is the sole basis of
        // equality; the counts are stored without any range check.
        this.username = Preconditions.checkNotNull(username);
        this.subscriptionCount = subscriptionCount;
        this.favoritesCount = favoritesCount;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        // Example: profiles for the same username with counts 3 and 5 versus 0 and 0 are equal,
        // because only usernames are compared.
        UserProfile other = (UserProfile)obj;
        if (username == null) {
            if (other.username != null) {
                return false;
            }
        } else if (!username.equals(other.username)) {
            return false;
        }
        return true;
    }

    public int getFavoritesCount() {
        return favoritesCount;
    }

    public int getSubscriptionCount() {
        return subscriptionCount;
    }

    public Username getUsername() {
        return username;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((username == null) ? 0 : username.hashCode());
        return result;
    }

}
