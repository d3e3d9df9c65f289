/*
 * Pairs an account name with an auth token. The constructor passes both through
 * Preconditions.checkNotNull, and toString prints the account name followed by a placeholder in
 * place of the token.
 */
package com.google.android.ytremote.model;

import com.google.android.ytremote.util.Preconditions;

/**
 * An auth token with a user and account associated.
 */
public final class UserCredentials {

    public final String authToken;

    public final GoogleAccountName googleAccountName;

    public UserCredentials(GoogleAccountName googleAccountName, String authToken) {
        this.authToken = Preconditions.checkNotNull(authToken);
        this.googleAccountName = Preconditions.checkNotNull(googleAccountName);
    }

    @Override
    public String toString() {
        return googleAccountName + " / [token hidden]";
    }
}
