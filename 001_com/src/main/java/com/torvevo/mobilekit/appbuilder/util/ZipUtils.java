/*
 * Packs files and folder trees into a zip archive, unpacks archives into a directory, and lists
 * the top-level folders of an archive. Entry names are paths relative to a shared parent folder,
 * written with forward slashes. unzip rebuilds these paths under the destination and refuses any
 * entry whose canonical path leaves it.
 */
package com.torvevo.mobilekit.appbuilder.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

public final class ZipUtils {

	/**
	 * Private constructor
	 */
	private ZipUtils() {
	}

	public static void zip(File dest, File[] sources) throws IOException {
		// For null or empty sources nothing is written, not even an empty archive.
		if(sources == null || sources.length == 0) {
			return;
		}

		// Every source must share the first source's parent, which becomes the root that entry
		// names are relative to; for example, /a/b.txt gives the entry "b.txt".
		File parent = sources[0].getParentFile();
		for(int i = 1; i < sources.length; i++) {
			if(!parent.equals(sources[i].getParentFile())) {
				throw new IllegalArgumentException("sources from different directories");
			}
		}

		ZipOutputStream out = null;
		try {
			out = new ZipOutputStream(new FileOutputStream(dest));

			for(File source : sources) {
				addToZip(out, source, parent);
			}
		} finally {
			IOUtils.closeSilent(out);
		}
	}

	public static void addToZip(ZipOutputStream out, File source, File sourceRoot) throws IOException {
		// Folders add no entry of their own, so empty folders are left out of the archive.
		if(source.isDirectory()) {
			File[] children = source.listFiles();
			if(children != null) {
				for(File child : children) {
					addToZip(out, child, sourceRoot);
				}
			}
		} else {
			FileInputStream in = null;
			try {
				String name = source.getAbsolutePath();
				name = name.substring(sourceRoot.getAbsolutePath().length());
				name = name.replace('\\', '/');
				// Cutting off the root prefix leaves a leading separator, which is stripped here;
				// for example, "/docs/a.txt" becomes "docs/a.txt".
				if(name.charAt(0) == '/') {
					name = name.substring(1);
				}

				in = new FileInputStream(source);
				out.putNextEntry(new ZipEntry(name));
				try {
					IOUtils.copy(in, out, false);
				} finally {
					out.closeEntry();
				}
			} finally {
				IOUtils.closeSilent(in);
			}
		}
	}

	public static void unzip(File source, File dest) throws IOException {
		unzip(source, dest, null);
	}

	public static void unzip(File source, File dest, String entryPrefix) throws IOException {
		ZipFile zipFile = null;
		try {
			zipFile = new ZipFile(source);

			// The trailing separator keeps a sibling such as dest2 from passing the prefix check
			// for dest.
			String destPath = dest.getCanonicalPath();
			if(!destPath.endsWith(File.separator)) {
				destPath += File.separator;
			}

			Enumeration<? extends ZipEntry> entries = zipFile.entries();
			while(entries.hasMoreElements()) {
				ZipEntry entry = entries.nextElement();
				if(entry.isDirectory()) {
					continue;
				}

				String name = entry.getName();
				// Entries kept by the prefix filter still use their full name under dest.
				if(entryPrefix != null && !name.startsWith(entryPrefix)) {
					continue;
				}

				File file = new File(dest.getAbsolutePath());
				StringTokenizer tokens = new StringTokenizer(name, "/");
				while(tokens.hasMoreTokens()) {
					file = new File(file, tokens.nextToken());
				}

				// Canonical paths resolve ".." parts and links, so an entry such as "../x" fails
				// here with an IOException.
				if(!file.getCanonicalPath().startsWith(destPath)) {
					throw new IOException("Entry is outside of the target directory: " + name);
				}

				IOUtils.ensureDir(file.getParentFile());
				IOUtils.copy(zipFile.getInputStream(entry), new FileOutputStream(file));
			}
		} finally {
			closeSilent(zipFile);
		}
	}

	/**
	 * Collects the distinct first path segments of entries, sorted. For example, "app/a.txt" and
	 * "/lib/b.so" give app and lib, while a top-level file such as "readme" adds nothing.
	 */
	public static String[] getRoots(ZipFile zipFile) throws IOException {
		Set<String> rootSet = new HashSet<>();
		Enumeration<? extends ZipEntry> entries = zipFile.entries();
		while(entries.hasMoreElements()) {
			ZipEntry entry = entries.nextElement();
			String name = entry.getName();

			int start = 0;
			if(name.charAt(0) == '/') {
				start++;
			}
			int slash = name.indexOf('/', start);
			if(slash > start) {
				rootSet.add(name.substring(start, slash));
			}
		}

		String[] roots = rootSet.toArray(new String[rootSet.size()]);
		Arrays.sort(roots);

		return roots;
	}

	public static void closeSilent(ZipFile zipFile) {
		if(zipFile != null) {
			try {
				zipFile.close();
			} catch(IOException ignore) {
			}
		}
	}

}
