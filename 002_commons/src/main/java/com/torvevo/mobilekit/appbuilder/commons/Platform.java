/*
 * Lists the build targets, each with a display caption, a lookup value and the extension of the
 * package file the build produces.
 */
package com.torvevo.mobilekit.appbuilder.commons;

/**
 * Target platforms of the build process.
 */
public enum Platform {
    ANDROID("Android", "android", "apk"),
    IOS("iOS", "ios", "ipa");

    /**
     * Matches on the lowercase value, not the caption or constant name, so "android" finds ANDROID
     * but "Android" throws IllegalArgumentException carrying the given text. A null argument also
     * ends in that exception, because equals with null is false.
     */
    public static Platform byValue(String value) {
        for (Platform platform : values()) {
            if (platform.value.equals(value)) {
                return platform;
            }
        }
        throw new IllegalArgumentException(value);
    }

    private final String caption;
    private final String value;
    private final String fileExtension;

    Platform(final String caption, final String value, String fileExtension) {
        this.caption = caption;
        this.value = value;
        this.fileExtension = fileExtension;
    }

    public String caption() {
        return caption;
    }

    public String value() {
        return value;
    }

    public String fileExtension() {
        return fileExtension;
    }
}
