/*
 * Screen identifier whose equality and hash follow its string text.
 */
package com.google.android.ytremote.model;

public class ScreenId extends StringId {
    public ScreenId(String id) {
        super(id);
    }
}
