/*
 * Builds a small tree and walks it with lookupTree, first with a filter and CONTINUE_OTHERS, then
 * with CANCEL.
 */
package com.torvevo.mobilekit.appbuilder.util;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class IOUtilsTest {

	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	@Test
	public void lookupTreeHonoursTheVisitorCodesAndTheFilter() throws IOException {
		File root = temp.newFolder("root");
		for(String path : new String[] {"a/icon.png", "a/other.txt", "b/icon.png", "c/icon.png"}) {
			File file = new File(root, path);
			IOUtils.ensureDir(file.getParentFile());
			IOUtils.write(file, path);
		}

		List<String> visited = new ArrayList<>();
		IOUtils.lookupTree(root, file -> {
			visited.add(file.getName());
			// Folder b is visited but not entered, other.txt is filtered out and the root itself
			// is always visited, giving root, a, b, c and the icons in a and c.
			return file.getName().equals("b") ? FileVisitor.CONTINUE_OTHERS : FileVisitor.CONTINUE_ALL;
		}, file -> file.isDirectory() || file.getName().equals("icon.png"));
		Collections.sort(visited);
		assertEquals("[a, b, c, icon.png, icon.png, root]", visited.toString());

		visited.clear();
		IOUtils.lookupTree(root, file -> {
			visited.add(file.getName());
			return file.isFile() ? FileVisitor.CANCEL : FileVisitor.CONTINUE_ALL;
		});
		// The walk stops at the first file, whichever it is, so exactly one visited name has a
		// dot.
		assertEquals(1, visited.stream().filter(name -> name.contains(".")).count());
	}

}
