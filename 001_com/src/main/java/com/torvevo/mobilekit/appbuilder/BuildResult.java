/*
 * Immutable holder for the archive file that a finished build produced.
 */
package com.torvevo.mobilekit.appbuilder;

import java.io.File;

public class BuildResult {

	private final File appArchive;
	
	public BuildResult(File appArchive) {
		this.appArchive = appArchive;
	}

	public File getAppArchive() {
		return appArchive;
	}

}
