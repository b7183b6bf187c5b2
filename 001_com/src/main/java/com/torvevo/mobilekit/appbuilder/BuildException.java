package com.torvevo.mobilekit.appbuilder;

/**
 * Signals a failed build, with a message or the failure that caused it.
 */
public class BuildException extends Exception {

	public BuildException(String message) {
		super(message);
	}

	public BuildException(Throwable cause) {
		super(cause);
	}

}
