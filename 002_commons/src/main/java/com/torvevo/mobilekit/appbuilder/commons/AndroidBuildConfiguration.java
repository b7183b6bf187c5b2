/*
 * Holds the Android signing inputs for a build: the keystore bytes, the store and key passwords
 * and the key alias. Each setter returns this instance, so calls can be chained.
 */
package com.torvevo.mobilekit.appbuilder.commons;

/**
 * Android specific build configuration.
 */
public class AndroidBuildConfiguration {
    /**
     * Raw keystore bytes; when BuildConfiguration converts to or from JSON, this array goes
     * through the byte-array adapter it registers.
     */
    private byte[] keystore;
    private String storepass;
    private String keypass;
    private String alias;

    public byte[] getKeystore() {
        return keystore;
    }

    public AndroidBuildConfiguration setKeystore(byte[] keystore) {
        this.keystore = keystore;
        return this;
    }

    public String getStorepass() {
        return storepass;
    }

    public AndroidBuildConfiguration setStorepass(String storepass) {
        this.storepass = storepass;
        return this;
    }

    public String getKeypass() {
        return keypass;
    }

    public AndroidBuildConfiguration setKeypass(String keypass) {
        this.keypass = keypass;
        return this;
    }

    public String getAlias() {
        return alias;
    }

    public AndroidBuildConfiguration setAlias(String alias) {
        this.alias = alias;
        return this;
    }
}
