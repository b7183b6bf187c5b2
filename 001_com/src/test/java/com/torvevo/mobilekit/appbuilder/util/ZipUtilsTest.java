/*
 * Zips a small tree with ZipUtils and unzips it again, and checks that unzip refuses an entry
 * whose path leads out of the target folder.
 */
package com.torvevo.mobilekit.appbuilder.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ZipUtilsTest {

	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	@Test
	public void zipAndUnzipKeepTheTree() throws IOException {
		File source = temp.newFolder("source");
		File nested = new File(source, "Payload/App.app");
		IOUtils.ensureDir(nested);
		IOUtils.write(new File(nested, "Info.plist"), "<plist/>");
		IOUtils.write(new File(source, "top.txt"), "top");

		File zip = new File(temp.getRoot(), "app.zip");
		// Payload, a folder, and top.txt, a file, become the two top-level entries of the archive.
		ZipUtils.zip(zip, new File[] {new File(source, "Payload"), new File(source, "top.txt")});
		try(ZipFile zipFile = new ZipFile(zip)) {
			// getRoots lists only the folder Payload, not the top-level file top.txt.
			assertArrayEquals(new String[] {"Payload"}, ZipUtils.getRoots(zipFile));
		}

		File dest = temp.newFolder("dest");
		ZipUtils.unzip(zip, dest);
		assertEquals("<plist/>", IOUtils.readString(new File(dest, "Payload/App.app/Info.plist")));
		assertEquals("top", IOUtils.readString(new File(dest, "top.txt")));
	}

	@Test
	public void unzipRefusesEntriesOutsideTheTarget() throws IOException {
		File zip = new File(temp.getRoot(), "evil.zip");
		try(ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			// "../x" points one level above the unzip target.
			out.putNextEntry(new ZipEntry("../x"));
			out.write('x');
			out.closeEntry();
		}
		File dest = temp.newFolder("dest");
		try {
			ZipUtils.unzip(zip, dest);
			fail("an entry outside the target was written");
		} catch(IOException expected) {
			// The message must match exactly, with the entry name at its end.
			assertEquals("Entry is outside of the target directory: ../x", expected.getMessage());
		}
		// The temp root is the parent of dest, where "../x" would have landed, so this proves
		// nothing was written.
		assertFalse(new File(temp.getRoot(), "x").exists());
	}

}
