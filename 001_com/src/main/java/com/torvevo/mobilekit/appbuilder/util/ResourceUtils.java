/*
 * Copies every file under a class path folder into a target directory, keeping relative paths. It
 * handles a folder on disk and a folder inside a jar. When the folder is not found at all, the jar
 * is located through the class's own .class resource.
 */
package com.torvevo.mobilekit.appbuilder.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;

public final class ResourceUtils {

	private ResourceUtils() {
	}

	public static void unpackResources(Class<?> clazz, String path, File targetDir) throws URISyntaxException, IOException {
		URL dirURL = clazz.getClassLoader().getResource(path);
		if(dirURL != null && dirURL.getProtocol().equals("file")) {
			File root = new File(dirURL.toURI());
			IOUtils.lookupTree(root, file -> {
				if(!file.isDirectory()) {
					// The target path is the file's absolute path with the root prefix cut off, so
					// sub-folders are recreated under targetDir.
					File target = new File(targetDir, file.getAbsolutePath().substring(root.getAbsolutePath().length())).getAbsoluteFile();
					IOUtils.ensureDir(target.getParentFile());
					IOUtils.copy(file, target);
				}
				return FileVisitor.CONTINUE_ALL;
			});
		} else {
			if(dirURL == null) {
				String classEntry = clazz.getName().replace(".", "/") + ".class";
				dirURL = clazz.getClassLoader().getResource(classEntry);
			}
			if(dirURL.getProtocol().equals("jar")) {
				// A jar URL path looks like "file:...jar!/entry"; the part before '!' is the jar's
				// own URL.
				String jarPath = dirURL.getPath().substring(0, dirURL.getPath().indexOf("!"));
				try (JarInputStream jarIn = new JarInputStream(new URL(jarPath).openStream())) {
					JarEntry entry;
					while((entry = jarIn.getNextJarEntry()) != null) {
						String name = entry.getName();

						if(name.startsWith(path) && !name.endsWith("/")) {
							File target = new File(targetDir, name.substring(path.length())).getAbsoluteFile();
							IOUtils.ensureDir(target.getParentFile());
							try (OutputStream out = new FileOutputStream(target)) {
								// jarIn must stay open for the next getNextJarEntry call, so only
								// out is closed by this try.
								IOUtils.copy(jarIn, out, false);
							}
						}
					}
				}
			} else {
				throw new UnsupportedOperationException("Cannot access files in: " + dirURL);
			}
		}
	}

}
