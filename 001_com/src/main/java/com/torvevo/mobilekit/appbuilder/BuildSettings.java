/*
 * Holds build options as a string-keyed map, with typed put and get helpers and the shared key
 * names for app and author fields. Each getter casts the stored object, so a key must be read with
 * the same type it was written with; an Integer read through getString throws ClassCastException.
 */
package com.torvevo.mobilekit.appbuilder;

import java.util.HashMap;

public class BuildSettings extends HashMap<String, Object> implements Cloneable {

	public static final String APP_NAME = "app.name";
	public static final String APP_ID = "app.id";
	public static final String APP_VERSION = "app.version";
	public static final String APP_DESCRIPTION = "app.description";
	public static final String APP_URL = "app.url";
	public static final String APP_ICON = "app.icon";
	
	public static final String AUTHOR_NAME = "author.name";
	public static final String AUTHOR_URL = "author.url";

	public BuildSettings() {
		super();
	}

	public void putString(String key, String value) {
		this.put(key, value);
	}
	
	/**
	 * Falls back to the default only when the key is absent or mapped to null.
	 */
	public String getString(String key, String defaultValue) {
		Object o = this.get(key);
		return o != null ? (String) o : defaultValue;
	}

	public void putBoolean(String key, boolean value) {
		this.put(key, value);
	}
	
	public boolean getBoolean(String key, boolean defaultValue) {
		Object o = this.get(key);
		return o != null ? (Boolean) o : defaultValue;
	}

	public void putInt(String key, int value) {
		this.put(key, value);
	}
	
	public int getInt(String key, int defaultValue) {
		Object o = this.get(key);
		return o != null ? (Integer) o : defaultValue;
	}

	public void putBytes(String key, byte[] value) {
		this.put(key, value);
	}
	
	/**
	 * Returns null when the key is absent, since there is no default.
	 */
	public byte[] getBytes(String key) {
		return (byte[]) this.get(key);
	}
	
	private BuildSettings(BuildSettings base) {
		super(base);
	}	
	
	/**
	 * Shallow copy through HashMap's copy constructor: the entries are new, but values such as
	 * byte arrays are shared with the source.
	 */
	@Override
	public BuildSettings clone() {
		return new BuildSettings(this);
	}

}
