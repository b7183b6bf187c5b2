/*
 * Holds the iOS signing inputs for a build: certificate and profile bytes plus a password. Setters
 * return this instance for chaining, and the byte arrays go through the byte-array adapter when
 * BuildConfiguration converts to or from JSON.
 */
package com.torvevo.mobilekit.appbuilder.commons;

/**
 * iOS specific build configuration.
 */
public class IosBuildConfiguration {
    private byte[] certificate;
    private byte[] profile;
    private String password;

    public byte[] getCertificate() {
        return certificate;
    }

    public IosBuildConfiguration setCertificate(byte[] certificate) {
        this.certificate = certificate;
        return this;
    }

    public byte[] getProfile() {
        return profile;
    }

    public IosBuildConfiguration setProfile(byte[] profile) {
        this.profile = profile;
        return this;
    }

    public String getPassword() {
        return password;
    }

    public IosBuildConfiguration setPassword(String password) {
        this.password = password;
        return this;
    }
}
