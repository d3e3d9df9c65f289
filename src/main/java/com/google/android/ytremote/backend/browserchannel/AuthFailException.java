/*
 * Checked exception type carrying no state beyond what Exception provides.
 */
package com.google.android.ytremote.backend.browserchannel;

public class AuthFailException extends Exception {

}
