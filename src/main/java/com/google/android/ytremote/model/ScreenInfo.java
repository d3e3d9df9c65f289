/*
 * Describes a screen that videos can be sent to: its discovery type, access type, screen id,
 * lounge token, name, discovery time, presentation device, launch URL and whether its name was
 * generated. Two public constructors cover cloud screens found with permanent or temporary access,
 * and the Builder covers every other combination or copies an existing instance for editing.
 * Identity depends only on the type, the access type and one key: the screen id for PERMANENT
 * screens, or the lounge token otherwise. Name, time, device and URL never affect equality or the
 * hash.
 */
package com.google.android.ytremote.model;

import com.google.android.ytremote.presentationdevice.PresentationDevice;

import java.io.Serializable;
import java.util.Locale;

/**
 * Describes a screen used for video viewing.
 */
public class ScreenInfo implements Serializable {

    /**
     * Fields start as null, 0 or false, and build() validates nothing, so a screen built without
     * an access type falls into the lounge-token branch of equals and hashCode.
     */
    public static class Builder {

        private String launchUrl;

        private AccessType accessType;

        /**
         * Stays 0 unless setDateCreated is called; a copy made from an existing screen keeps its
         * discovery time.
         */
        private long dateDiscovered;

        private String loungeToken;

        private PresentationDevice presentationDevice;

        private ScreenId screenId;

        private boolean hasAutomaticallyGeneratedName;

        private String screenName;

        private Screen.Type type;

        public Builder() {
        }

        /**
         * Copies every field of the given screen, so one setter call followed by build() yields a
         * variant that differs in only that field.
         */
        public Builder(ScreenInfo screenInfo) {
            type = screenInfo.type;
            launchUrl = screenInfo.launchUrl;
            accessType = screenInfo.accessType;
            dateDiscovered = screenInfo.dateDiscovered;
            loungeToken = screenInfo.loungeToken;
            presentationDevice = screenInfo.presentationDevice;
            screenId = screenInfo.screenId;
            screenName = screenInfo.screenName;
            hasAutomaticallyGeneratedName = screenInfo.hasAutomaticallyGeneratedName;
        }

        public ScreenInfo build() {
            return new ScreenInfo(this);
        }

        public Builder setAccessType(AccessType accessType) {
            this.accessType = accessType;
            return this;
        }

        /**
         * The builder calls this the creation date, but it fills the discovery time, which
         * getDateCreated then returns.
         */
        public Builder setDateCreated(long dateCreated) {
            this.dateDiscovered = dateCreated;
            return this;
        }

        /**
         * Sets whether the screen has an automatically generated name or not.
         */
        public Builder setHasAutomaticallyGeneratedName(boolean hasAutomaticallyGeneratedName) {
            this.hasAutomaticallyGeneratedName = hasAutomaticallyGeneratedName;
            return this;
        }

        public Builder setLaunchUrl(String launchUrl) {
            this.launchUrl = launchUrl;
            return this;
        }

        /**
         * The temporary token becomes the lounge token, which identifies non-permanent screens in
         * equals and hashCode.
         */
        public Builder setLoungeToken(String temporaryToken) {
            this.loungeToken = temporaryToken;
            return this;
        }

        public Builder setPresentationDevice(PresentationDevice presentationDevice) {
            this.presentationDevice = presentationDevice;
            return this;
        }

        public Builder setScreenId(ScreenId screenId) {
            this.screenId = screenId;
            return this;
        }

        public Builder setScreenName(String screenName) {
            this.screenName = screenName;
            return this;
        }

        public Builder setType(Screen.Type type) {
            this.type = type;
            return this;
        }
    }

    /**
     * An Access Type specifies when the associated screen can be used.
     */
    public static enum AccessType {

        /**
         * Screens with permanent access are identified by their screen id.
         */
        PERMANENT,

        /**
         * Screens with temporary access are identified by their lounge token.
         */
        TEMPORARY;

        /**
         * Matching ignores case because the text is upper-cased with Locale.US, which keeps the
         * result independent of the device locale; for example "temporary" yields TEMPORARY, while
         * null or "other" yields null.
         */
        public static AccessType fromString(String stringValue) {
            AccessType type = null;
            if (stringValue != null) {
                try {
                    type = AccessType.valueOf(stringValue.toUpperCase(Locale.US));
                } catch (IllegalArgumentException e) {
                    // keep null
                }
            }

            return type;
        }
    }

    private final ScreenInfo.AccessType accessType;

    private final String launchUrl;

    /**
     * The time at which this screen was discovered, in milliseconds.
     */
    private final long dateDiscovered;

    /**
     * The temporary unique identifier for this screen.
     */
    private final String loungeToken;

    /**
     * A local representation of the Presentation Device object.
     */
    private final PresentationDevice presentationDevice;

    /**
     * The screen id of this screen.
     */
    private final ScreenId screenId;

    private final String screenName;

    private final Screen.Type type;

    /**
     * Whether the screen has an automatically generated name or not.
     */
    private final boolean hasAutomaticallyGeneratedName;

    /**
     * Creates a new Screen for a permanently accessible screen.
     */
    public ScreenInfo(ScreenId id, String temporaryToken, String name, long dateCreatedInMillis, boolean hasAutomaticallyGeneratedName) {
        // Stores both the screen id and the token, but because access is PERMANENT only the screen
        // id decides equality.
        this.type = Screen.Type.LEANBACK_CLOUD;
        this.accessType = ScreenInfo.AccessType.PERMANENT;
        this.screenId = id;
        this.screenName = name;
        this.dateDiscovered = dateCreatedInMillis;
        this.loungeToken = temporaryToken;
        this.presentationDevice = null;
        this.launchUrl = null;
        this.hasAutomaticallyGeneratedName = hasAutomaticallyGeneratedName;
    }

    /**
     * Creates a new Screen for a temporarily accessible screen.
     */
    public ScreenInfo(String temporaryToken, String name, long dateCreatedInMillis) {
        // Leaves the screen id null, so this screen is identified by its token alone, and marks
        // the name as not generated.
        this.type = Screen.Type.LEANBACK_CLOUD;
        this.accessType = ScreenInfo.AccessType.TEMPORARY;
        this.screenId = null;
        this.screenName = name;
        this.dateDiscovered = dateCreatedInMillis;
        this.loungeToken = temporaryToken;
        this.presentationDevice = null;
        this.launchUrl = null;
        this.hasAutomaticallyGeneratedName = false;
    }

    /**
     * Only reachable through Builder.build(), which copies the builder's fields one by one.
     */
    private ScreenInfo(Builder builder) {
        type = builder.type;
        accessType = builder.accessType;
        dateDiscovered = builder.dateDiscovered;
        screenId = builder.screenId;
        screenName = builder.screenName;
        loungeToken = builder.loungeToken;
        presentationDevice = builder.presentationDevice;
        launchUrl = builder.launchUrl;
        hasAutomaticallyGeneratedName = builder.hasAutomaticallyGeneratedName;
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
        ScreenInfo other = (ScreenInfo)obj;
        if (type == null) {
            if (other.type != null) {
                return false;
            }
        } else if (!type.equals(other.type)) {
            return false;
        }
        if (accessType == null) {
            if (other.accessType != null) {
                return false;
            }
        } else if (!accessType.equals(other.accessType)) {
            return false;
        }
        // Example: two PERMANENT cloud screens with the same id but different tokens and names are
        // equal; a TEMPORARY screen, or one with a null access type, is instead compared by lounge
        // token.
        if (accessType == ScreenInfo.AccessType.PERMANENT) {
            if (screenId == null) {
                if (other.screenId != null) {
                    return false;
                }
            } else if (!screenId.equals(other.screenId)) {
                return false;
            }
        } else {
            if (loungeToken == null) {
                if (other.loungeToken != null) {
                    return false;
                }
            } else if (!loungeToken.equals(other.loungeToken)) {
                return false;
            }
        }
        return true;
    }

    public ScreenInfo.AccessType getAccessType() {
        return accessType;
    }

    public long getDateCreated() {
        return dateDiscovered;
    }

    public String getLaunchUrl() {
        return launchUrl;
    }

    public String getLoungeToken() {
        return loungeToken;
    }

    public PresentationDevice getPresentationDevice() {
        return presentationDevice;
    }

    public ScreenId getScreenId() {
        return screenId;
    }

    public String getScreenName() {
        return screenName;
    }

    public Screen.Type getType() {
        return type;
    }

    public boolean hasAutomaticallyGeneratedName() {
        return hasAutomaticallyGeneratedName;
    }

    @Override
    public int hashCode() {
        int prime = 31;
        int result = 1;
        result = prime * result + ((type == null) ? 0 : type.hashCode());
        result = prime * result + ((accessType == null) ? 0 : accessType.hashCode());
        // Uses the same key choice as equals, so equal screens always produce equal hashes.
        if (accessType == ScreenInfo.AccessType.PERMANENT) {
            result = prime * result + ((screenId == null) ? 0 : screenId.hashCode());
        } else {
            result = prime * result + ((loungeToken == null) ? 0 : loungeToken.hashCode());
        }
        return result;
    }

    @Override
    public String toString() {
        return "Screen id:" + screenId + " type:" + type + " accessType:" + accessType + " name:" + screenName + " temporaryToken:"
                + loungeToken;
    }
}
