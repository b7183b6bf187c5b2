/*
 * Describes one app build: app metadata, optional per-platform signing settings, the Cordova
 * plugin set, theme, widgetset and a content security policy. fromJson and toJson convert the
 * whole object graph through one Gson setup, including the nested Android and iOS configurations.
 * The constructor seeds three npm plugins and four policy directives, so each new instance starts
 * from those defaults until callers add to them.
 */
package com.torvevo.mobilekit.appbuilder.commons;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The configuration used for the building process.
 */
public class BuildConfiguration {
    private String appName;
    private String appId;
    private String appVersion;
    private String appDescription;
    private String appUrl;
    private byte[] appIcon;
    private String authorName;
    private String authorUrl;
    private boolean debuggable;

    private AndroidBuildConfiguration androidBuildConfiguration;
    private IosBuildConfiguration iosBuildConfiguration;

    public static BuildConfiguration fromJson(final String json) {
        return gson().fromJson(json, BuildConfiguration.class);
    }

    public static String toJson(final BuildConfiguration config) {
        return gson().toJson(config);
    }

    /**
     * Builds a new Gson on each call. Registering the adapter for the byte[] type hierarchy sends
     * appIcon and the nested keystore, certificate and profile arrays through it instead of Gson's
     * default JSON number arrays.
     */
    private static Gson gson() {
        return new GsonBuilder()
                .registerTypeHierarchyAdapter(byte[].class, new ByteArrayToBase64TypeAdapter())
                .create();
    }

    /**
     * LinkedHashSet keeps plugins in insertion order and drops duplicates by
     * PluginConfiguration.equals. An npm plugin added again under the same name but with another
     * version is therefore ignored, and the first version stays.
     */
    private final Set<PluginConfiguration> plugins = new LinkedHashSet<>();
    private String theme = "valo";
    private String widgetset = "com.vaadin.DefaultWidgetSet";
    /**
     * Final and created here, so there is no setter; callers change the policy through the object
     * the getter returns.
     */
    private final ContentSecurityPolicy contentSecurityPolicy = new ContentSecurityPolicy();

    public BuildConfiguration() {
        addPlugin(PluginConfiguration.npm("cordova-plugin-whitelist", "1.2.2"));
        addPlugin(PluginConfiguration.npm("cordova-plugin-network-information", "1.2.1"));
        addPlugin(PluginConfiguration.npm("cordova-plugin-statusbar", "2.1.3"));

        // Each addDirectives call merges its values into the set for that key. Later calls with
        // the same key append to these defaults rather than replace them.
        contentSecurityPolicy.addDirectives("script-src", "'self'", "'unsafe-inline'", "'unsafe-eval'");
        contentSecurityPolicy.addDirectives("style-src", "'self'", "'unsafe-inline'");
        contentSecurityPolicy.addDirectives("img-src", "'self'");
        contentSecurityPolicy.addDirectives("default-src", "*");
    }

    public String getAppName() {
        return appName;
    }

    public BuildConfiguration setAppName(String appName) {
        this.appName = appName;
        return this;
    }

    public String getAppId() {
        return appId;
    }

    public BuildConfiguration setAppId(String appId) {
        this.appId = appId;
        return this;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public BuildConfiguration setAppVersion(String appVersion) {
        this.appVersion = appVersion;
        return this;
    }

    public String getAppDescription() {
        return appDescription;
    }

    public BuildConfiguration setAppDescription(String appDescription) {
        this.appDescription = appDescription;
        return this;
    }

    public String getAppUrl() {
        return appUrl;
    }

    public BuildConfiguration setAppUrl(String appUrl) {
        this.appUrl = appUrl;
        return this;
    }

    public byte[] getAppIcon() {
        return appIcon;
    }

    public BuildConfiguration setAppIcon(byte[] appIcon) {
        this.appIcon = appIcon;
        return this;
    }

    public String getAuthorName() {
        return authorName;
    }

    public BuildConfiguration setAuthorName(String authorName) {
        this.authorName = authorName;
        return this;
    }

    public String getAuthorUrl() {
        return authorUrl;
    }

    public BuildConfiguration setAuthorUrl(String authorUrl) {
        this.authorUrl = authorUrl;
        return this;
    }

    public boolean isDebuggable() {
        return debuggable;
    }

    public BuildConfiguration setDebuggable(boolean debuggable) {
        this.debuggable = debuggable;
        return this;
    }

    public AndroidBuildConfiguration getAndroidBuildConfiguration() {
        return androidBuildConfiguration;
    }

    public BuildConfiguration setAndroidBuildConfiguration(AndroidBuildConfiguration androidBuildConfiguration) {
        this.androidBuildConfiguration = androidBuildConfiguration;
        return this;
    }

    public IosBuildConfiguration getIosBuildConfiguration() {
        return iosBuildConfiguration;
    }

    public BuildConfiguration setIosBuildConfiguration(IosBuildConfiguration iosBuildConfiguration) {
        this.iosBuildConfiguration = iosBuildConfiguration;
        return this;
    }

    /**
     * Returns this for chaining; a plugin equal to one already present leaves the set unchanged.
     */
    public BuildConfiguration addPlugin(PluginConfiguration plugin) {
        plugins.add(plugin);
        return this;
    }

    /**
     * Returns a fresh array in insertion order, so changing the array does not affect the set,
     * while plugins() below exposes the live set itself.
     */
    public PluginConfiguration[] getPlugins() {
        return plugins.toArray(new PluginConfiguration[plugins.size()]);
    }

    public Iterable<PluginConfiguration> plugins() {
        return plugins;
    }

    public String getTheme() {
        return theme;
    }

    /**
     * Unlike the other setters, setTheme and setWidgetset return void, so they cannot be chained.
     */
    public void setTheme(final String theme) {
        this.theme = theme;
    }

    public String getWidgetset() {
        return widgetset;
    }

    public void setWidgetset(final String widgetset) {
        this.widgetset = widgetset;
    }

    public ContentSecurityPolicy getContentSecurityPolicy() {
        return contentSecurityPolicy;
    }

}
