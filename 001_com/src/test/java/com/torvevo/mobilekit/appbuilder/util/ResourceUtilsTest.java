/*
 * Unpacks a classpath folder with ResourceUtils.unpackResources, once from a plain folder (the
 * Android template) and once from inside a jar (jdom2's input package).
 */
package com.torvevo.mobilekit.appbuilder.util;

import static org.junit.Assert.assertTrue;

import com.torvevo.mobilekit.appbuilder.android.AndroidBuilder;

import java.io.File;

import org.jdom2.Element;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ResourceUtilsTest {

	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	@Test
	public void unpacksTheTemplateFromAFolder() throws Exception {
		File target = temp.newFolder();
		ResourceUtils.unpackResources(AndroidBuilder.class, "apps/android/template/", target);
		String strings = IOUtils.readString(new File(target, "res/values/strings.xml"));
		// The placeholders stay in the unpacked text unreplaced.
		assertTrue(strings, strings.contains("${app.name}"));
		assertTrue(new File(target, "res/drawable-xxxhdpi/icon.png").isFile());
	}

	@Test
	public void unpacksResourcesFromAJar() throws Exception {
		File target = temp.newFolder();
		ResourceUtils.unpackResources(Element.class, "org/jdom2/input/", target);
		assertTrue(new File(target, "SAXBuilder.class").isFile());
		// The file in the sax subfolder shows that nested entries are unpacked as well.
		assertTrue(new File(target, "sax/SAXHandler.class").isFile());
	}

}
