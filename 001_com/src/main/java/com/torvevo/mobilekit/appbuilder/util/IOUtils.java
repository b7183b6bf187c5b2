package com.torvevo.mobilekit.appbuilder.util;

import java.io.Closeable;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Stream, file and directory helpers. Text is read and written as UTF-8.
 */
public final class IOUtils {

	/**
	 * Private constructor
	 */
	private IOUtils() {
	}

	public static void closeSilent(Closeable closeable) {
		if(closeable != null) {
			try {
				closeable.close();
			} catch(IOException ignore) {
			}
		}
	}

	/**
	 * Copies in to out and closes both.
	 */
	public static void copy(InputStream in, OutputStream out) throws IOException {
		copy(in, out, true);
	}

	/**
	 * Copies in to out; both are closed only when close is true, even on failure.
	 */
	public static void copy(InputStream in, OutputStream out, boolean close) throws IOException {
		try {
			byte[] buffer = new byte[8192];
			int read;
			while((read = in.read(buffer)) != -1) {
				out.write(buffer, 0, read);
			}
			out.flush();
		} finally {
			if(close) {
				closeSilent(in);
				closeSilent(out);
			}
		}
	}

	public static void copy(File source, File target) throws IOException {
		copy(new FileInputStream(source), new FileOutputStream(target));
	}

	/**
	 * Creates the directory and its missing parents.
	 */
	public static void ensureDir(File dir) throws IOException {
		if(!dir.isDirectory() && !dir.mkdirs()) {
			throw new IOException("Cannot create directory: " + dir);
		}
	}

	public static void lookupTree(File file, FileVisitor visitor) throws IOException {
		lookupTree(file, visitor, null);
	}

	/**
	 * Visits file and, while the visitor returns CONTINUE_ALL, walks down into directories.
	 * CONTINUE_OTHERS skips the children of the visited file, CANCEL ends the whole walk. Below
	 * the start, only files accepted by the filter are visited and walked; a null filter accepts
	 * all.
	 */
	public static void lookupTree(File file, FileVisitor visitor, FileFilter filter) throws IOException {
		walk(file, visitor, filter);
	}

	private static boolean walk(File file, FileVisitor visitor, FileFilter filter) throws IOException {
		int code = visitor.visit(file);
		if(code == FileVisitor.CANCEL) {
			return false;
		}
		if(code == FileVisitor.CONTINUE_ALL && file.isDirectory()) {
			File[] children = file.listFiles(filter);
			if(children != null) {
				for(File child : children) {
					if(!walk(child, visitor, filter)) {
						return false;
					}
				}
			}
		}
		return true;
	}

	public static byte[] readBytes(File file) throws IOException {
		return Files.readAllBytes(file.toPath());
	}

	public static String readString(File file) throws IOException {
		return new String(readBytes(file), StandardCharsets.UTF_8);
	}

	public static void write(File file, String content) throws IOException {
		Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Replaces each character that is not allowed in a file name on common systems with "_". For
	 * example, "My App: 2/3" becomes "My App_ 2_3".
	 */
	public static String makeValidFilename(String name) {
		StringBuilder sb = new StringBuilder(name.length());
		for(int i = 0, count = name.length(); i < count; i++) {
			char ch = name.charAt(i);
			sb.append(ch < 32 || "\\/:*?\"<>|".indexOf(ch) >= 0 ? '_' : ch);
		}
		return sb.toString();
	}

}
