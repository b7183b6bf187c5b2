package com.torvevo.mobilekit.appbuilder.commons;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Cordova plugin configuration.
 * <p>
 * Is immutable (with the exception of the {@link #addParam(String, String) params}).
 */
public class PluginConfiguration {
    public static final String NPM = "npm";
    public static final String GIT = "git";

    /**
     * Creates a plugin configuration for a plugin from npm.
     *
     * @param name    the plugin name
     * @param version the plugin version
     * @return a new {@link PluginConfiguration} instance
     */
    public static PluginConfiguration npm(final String name, final String version) {
        return new PluginConfiguration(name, version, NPM);
    }

    /**
     * Creates a plugin configuration for a plugin that is located on git.
     *
     * @param gitUrl the URL of the git repository
     * @return a new {@link PluginConfiguration} instance
     */
    public static PluginConfiguration git(final String gitUrl) {
        // A git plugin has no name. Its identity is the URL held in spec.
        return new PluginConfiguration(null, gitUrl, GIT);
    }

    private final String name;
    private final String spec;
    private final String source;
    private Map<String, String> params;
    /**
     * The cached hash stays valid because source, name and spec are final and params never take
     * part in it.
     */
    private int hash = 0;

    private PluginConfiguration(final String name, final String spec, final String source) {
        this.name = name;
        this.spec = spec;
        this.source = source;
    }

    public String getName() {
        return name;
    }

    public String getSpec() {
        return spec;
    }

    public String getSource() {
        return source;
    }

    public PluginConfiguration addParam(final String name, final String value) {
        params().put(name, value);
        return this;
    }

    /**
     * Created on first use. HashMap does not keep parameter order. Params are ignored by equals
     * and hashCode, so adding them after the plugin is in a set does not disturb that set.
     */
    public Map<String, String> params() {
        if (params == null) {
            params = new HashMap<>();
        }
        return params;
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        }
        if (obj instanceof PluginConfiguration) {
            final PluginConfiguration other = (PluginConfiguration) obj;
            // Plugins from different sources are never equal. Two npm plugins are equal by name
            // alone, so "1.2.2" and "2.0.0" of one plugin count as equal. Git plugins are equal by
            // spec.
            if (source.equals(other.source)) {
                switch (source) {
                    case NPM:
                        return name.equals(other.name);
                    case GIT:
                        return spec.equals(other.spec);
                }
            }
        }
        return false;
    }

    @Override
    public int hashCode() {
        if (hash == 0) {
            switch (source) {
                case NPM:
                    hash = Arrays.hashCode(new Object[]{source, name});
                    break;
                case GIT:
                    hash = Arrays.hashCode(new Object[]{source, spec});
                    break;
            }
        }
        return hash;
    }
}
