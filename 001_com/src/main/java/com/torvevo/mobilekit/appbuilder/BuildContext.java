/*
 * Callback surface a builder uses for its output and scratch directories, for signing a jar file,
 * and for logging.
 */
package com.torvevo.mobilekit.appbuilder;

import java.io.File;

public interface BuildContext {

	File getTargetDir();

	File getTempDir();

	void signJarFile(File jar, File keystore, String storepass, String keypass, String alias, String tsaURL)
		throws BuildException;

	void logError(Exception exception);

	void logError(String error);

	void logInfo(String info);

}
