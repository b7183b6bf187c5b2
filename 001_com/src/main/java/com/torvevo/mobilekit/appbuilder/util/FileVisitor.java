/*
 * Callback for a file-tree walk; the returned constant tells the walker how to go on.
 */
package com.torvevo.mobilekit.appbuilder.util;

import java.io.File;
import java.io.IOException;

public interface FileVisitor {

	public static final int CONTINUE_ALL = 0;
	public static final int CONTINUE_OTHERS = 1;
	public static final int CANCEL = 2;

	int visit(File file) throws IOException;

}
