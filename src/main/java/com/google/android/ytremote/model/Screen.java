package com.google.android.ytremote.model;

/**
 * Holds only the Type enum, which names how a screen was found.
 */
public class Screen {
    public enum Type {

        /**
         * Screens that were found over cloud
         */
        LEANBACK_CLOUD,

        /**
         * Leanback screens that were found using the ssdp discovery protocol
         */
        LEANBACK_SSDP,

        /**
         * Screens that were found using DLNA Ssdp protocol
         */
        DLNA_SSDP;
    }
}
