/*
 * Runs AndroidBuilder.buildApp end to end against a BuildContext whose target and temp folders lie
 * in a JUnit temporary folder and whose signJarFile only records its arguments. setUp fills the
 * settings that all tests share: a name with a colon, a description with markup characters and a
 * URL that already has a query. Each test changes some settings, builds, and opens the APK as a
 * zip to check its entries, the generated index.html and the icon sizes. The tests that run aapt
 * are skipped on machines other than x86.
 */
package com.torvevo.mobilekit.appbuilder.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.torvevo.mobilekit.appbuilder.BuildContext;
import com.torvevo.mobilekit.appbuilder.BuildException;
import com.torvevo.mobilekit.appbuilder.BuildResult;
import com.torvevo.mobilekit.appbuilder.BuildSettings;
import com.torvevo.mobilekit.appbuilder.util.IOUtils;
import com.torvevo.mobilekit.appbuilder.util.PNGWriter;

import java.awt.Transparency;
import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipFile;

import javax.imageio.ImageIO;

import org.junit.Assume;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class AndroidBuilderTest {

	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	/**
	 * Holds the jar path, keystore path, both passwords, the alias and the TSA URL in call order;
	 * buildsAndSignsTheApk compares it with a list of exactly six values, so it also proves that
	 * signJarFile ran once.
	 */
	private final List<String> signed = new ArrayList<>();

	private File targetDir;

	private BuildContext context;

	private BuildSettings settings;

	@Before
	public void setUp() throws IOException {
		targetDir = temp.newFolder("target");
		File tempDir = temp.newFolder("temp");
		// Signing is recorded rather than done, and all log output is dropped.
		context = new BuildContext() {
			@Override
			public File getTargetDir() {
				return targetDir;
			}

			@Override
			public File getTempDir() {
				return tempDir;
			}

			@Override
			public void signJarFile(File jar, File keystore, String storepass, String keypass, String alias, String tsaURL) {
				signed.addAll(Arrays.asList(jar.getPath(), keystore.getPath(), storepass, keypass, alias, tsaURL));
			}

			@Override
			public void logError(Exception exception) {
			}

			@Override
			public void logError(String error) {
			}

			@Override
			public void logInfo(String info) {
			}
		};

		settings = new BuildSettings();
		// The colon is not allowed in file names, so makeValidFilename turns it into "_" and the
		// archive becomes "Demo_ App.apk".
		settings.putString(BuildSettings.APP_NAME, "Demo: App");
		settings.putString(BuildSettings.APP_ID, "org.example.demo");
		settings.putString(BuildSettings.APP_VERSION, "2.1.0");
		// The ampersand and the angle bracket are special in XML and HTML.
		settings.putString(BuildSettings.APP_DESCRIPTION, "Tom & Jerry <3");
		settings.putString(BuildSettings.APP_URL, "https://example.org/app?lang=en");
	}

	@Test
	public void buildsAndSignsTheApk() throws Exception {
		assumeBundledAapt();

		// A 100 by 100 icon: the copy in res/drawable keeps 100 pixels and the hdpi copy is scaled
		// to 72.
		useIcon(new BufferedImage(100, 100, BufferedImage.TYPE_INT_ARGB));
		settings.putBoolean(AndroidBuildSettings.CERT_USE, true);
		settings.putString(AndroidBuildSettings.CERT_KEYSTORE, "/keys/demo.jks");
		settings.putString(AndroidBuildSettings.CERT_STOREPASS, "store");
		settings.putString(AndroidBuildSettings.CERT_KEYPASS, "key");
		settings.putString(AndroidBuildSettings.CERT_ALIAS, "demo");

		BuildResult result = new AndroidBuilder().buildApp(settings, context);

		File apk = new File(targetDir, "Demo_ App.apk");
		assertEquals(apk, result.getAppArchive());
		try(ZipFile zip = new ZipFile(apk)) {
			assertNotNull(zip.getEntry("classes.dex"));
			assertNotNull(zip.getEntry("resources.arsc"));
			String html = readPage(zip);
			assertTrue(html, html.contains("<title>Demo: App</title>"));
			// The URL already has a query, so cordova=true is expected to be appended after an
			// "&".
			assertTrue(html, html.contains("https://example.org/app?lang=en&cordova=true"));
			assertEquals(72, ImageIO.read(zip.getInputStream(zip.getEntry("res/drawable-hdpi/icon.png"))).getWidth());
			assertEquals(100, ImageIO.read(zip.getInputStream(zip.getEntry("res/drawable/icon.png"))).getWidth());
		}
		// The keystore path is passed on as set, and the TSA URL is the builder's own default
		// because the settings give none.
		assertEquals(Arrays.asList(apk.getPath(), "/keys/demo.jks", "store", "key", "demo", "http://timestamp.digicert.com"), signed);
	}

	@Test
	public void buildsWithMarkupInTheNameAFragmentUrlAndAGreyAlphaIcon() throws Exception {
		assumeBundledAapt();

		// An apostrophe, angle brackets, an ampersand and double quotes all in one name.
		settings.putString(BuildSettings.APP_NAME, "Tom's <Bread> & \"Butter\"");
		settings.putString(BuildSettings.APP_URL, "https://example.org/app#/home");
		// grey and alpha, which ImageIO reads back as TYPE_CUSTOM
		ComponentColorModel grey = new ComponentColorModel(ColorSpace.getInstance(ColorSpace.CS_GRAY), true, false,
			Transparency.TRANSLUCENT, DataBuffer.TYPE_BYTE);
		// A grey image with alpha; its hdpi copy must still come out 72 pixels wide.
		useIcon(new BufferedImage(grey, grey.createCompatibleWritableRaster(100, 100), false, null));
		File apk = new AndroidBuilder().buildApp(settings, context).getAppArchive();
		try(ZipFile zip = new ZipFile(apk)) {
			String html = readPage(zip);
			// Here the URL has a fragment and no query, so cordova=true is expected to go before
			// the "#" and start a new query.
			assertTrue(html, html.contains("https://example.org/app?cordova=true#/home"));
			assertEquals(72, ImageIO.read(zip.getInputStream(zip.getEntry("res/drawable-hdpi/icon.png"))).getWidth());
		}
	}

	@Test
	public void iconWriterClosesItsImageStream() throws Exception {
		// an open stream keeps its cache file until it is garbage collected
		File cache = temp.newFolder("imageio");
		// ImageIO keeps its cache files here, so this test can see whether PNGWriter left one
		// behind.
		ImageIO.setCacheDirectory(cache);
		try {
			PNGWriter.write(new BufferedImage(48, 48, BufferedImage.TYPE_INT_ARGB), new File(targetDir, "icon.png"));
			assertEquals(0, cache.list().length);
		} finally {
			// Null restores ImageIO's default cache location for the other tests.
			ImageIO.setCacheDirectory(null);
		}
	}

	/**
	 * This test does not call assumeBundledAapt, so it runs on every machine.
	 */
	@Test
	public void malformedUrlFailsTheBuild() {
		settings.putString(BuildSettings.APP_URL, "not a url");
		try {
			new AndroidBuilder().buildApp(settings, context);
			fail("built with a malformed url");
		} catch(BuildException expected) {
			// "no protocol" is the text of the MalformedURLException that java.net.URL throws for
			// a string without a scheme.
			assertTrue(expected.toString(), expected.getMessage().contains("no protocol"));
		}
	}

	private static void assumeBundledAapt() {
		Assume.assumeTrue("apktool 2.6.1 bundles aapt for x86 only, this machine is " + System.getProperty("os.arch"),
			System.getProperty("os.arch").matches("amd64|x86_64|x86|i386"));
	}

	private void useIcon(BufferedImage image) throws IOException {
		// TemporaryFolder.newFile throws when the file already exists, so useIcon can be called
		// only once per test.
		File icon = temp.newFile("icon.png");
		ImageIO.write(image, "png", icon);
		settings.putString(BuildSettings.APP_ICON, icon.getAbsolutePath());
	}

	/**
	 * Reads assets/www/index.html from the APK as UTF-8; IOUtils.copy closes the entry stream and
	 * the buffer.
	 */
	private static String readPage(ZipFile apk) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		IOUtils.copy(apk.getInputStream(apk.getEntry("assets/www/index.html")), out);
		return out.toString("UTF-8");
	}

}
