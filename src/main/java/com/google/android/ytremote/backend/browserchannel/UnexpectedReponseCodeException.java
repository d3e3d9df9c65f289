/*
 * Checked exception that carries an integer code, fixed at construction and read back through
 * getCode.
 */
package com.google.android.ytremote.backend.browserchannel;

public class UnexpectedReponseCodeException extends Exception {
    
    private final int code;

    public UnexpectedReponseCodeException(int code) {
        this.code = code;
    }
    
    public int getCode() {
        return code;
    }

}
