/*
 * Builds an Android package from a bundled template. The template is unpacked into the temp
 * directory, placeholder values from the settings are written into its files, and icon images are
 * swapped for the configured icon. Androlib then packs the tree with an aapt binary extracted for
 * the current platform. The package lands in the target directory, named after the app, and is
 * signed through the context when the certificate switch is on. Each step works on files written
 * by the one before it, so the order in buildApp matters.
 */
package com.torvevo.mobilekit.appbuilder.android;

import brut.androlib.Androlib;
import brut.androlib.AndrolibException;
import brut.androlib.options.BuildOptions;
import brut.util.OSDetection;

import com.torvevo.mobilekit.appbuilder.BuildContext;
import com.torvevo.mobilekit.appbuilder.BuildException;
import com.torvevo.mobilekit.appbuilder.BuildResult;
import com.torvevo.mobilekit.appbuilder.BuildSettings;
import com.torvevo.mobilekit.appbuilder.Builder;
import com.torvevo.mobilekit.appbuilder.util.FileVisitor;
import com.torvevo.mobilekit.appbuilder.util.IOUtils;
import com.torvevo.mobilekit.appbuilder.util.PNGWriter;
import com.torvevo.mobilekit.appbuilder.util.ResourceUtils;
import com.torvevo.mobilekit.appbuilder.util.XMLWriter;

import java.awt.AlphaComposite;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;

import org.apache.commons.lang3.StringUtils;

public class AndroidBuilder extends Builder.Abstract {

	/**
	 * Placeholders in template files take the form ${key}, where key is a BuildSettings constant
	 * such as app.name.
	 */
	private static final String VARIABLE_BEGIN = "${";
	private static final String VARIABLE_END = "}";

	public AndroidBuilder() {
		super();
	}

	@Override
	public BuildResult buildApp(final BuildSettings settings, final BuildContext context) throws BuildException {
		try {
			File tempDir = context.getTempDir();
			File androidDir = new File(tempDir, "android");
			IOUtils.ensureDir(androidDir);

			ResourceUtils.unpackResources(AndroidBuilder.class, "apps/android/template/", androidDir);

			populateVariables(settings, androidDir);
			replaceIcon(settings, context, androidDir);

			String appName = settings.getString(BuildSettings.APP_NAME, "");
			File apk = new File(context.getTargetDir(), IOUtils.makeValidFilename(appName) + ".apk");

			File binDir = new File(tempDir, "apktool");
			IOUtils.ensureDir(binDir);
			// aapt is written into its own apktool folder, so it stays apart from the template
			// tree that Androlib packs.
			File aaptBinary = getAaptBinaryFile(binDir);

			BuildOptions apkOptions = new BuildOptions();
			apkOptions.aaptPath = aaptBinary.getAbsolutePath();
			new Androlib(apkOptions).build(androidDir, apk);

			if(settings.getBoolean(AndroidBuildSettings.CERT_USE, false)) {
				signApk(settings, context, apk);
			}

			return new BuildResult(apk);
		} catch(Exception ex) {
			// Every failure, including a BuildException from a step, is wrapped in a new
			// BuildException.
			throw new BuildException(ex);
		}
	}

	/**
	 * Fills the "${key}" placeholders in three template files. The values are XML-escaped in
	 * strings.xml and config.xml, and the name in strings.xml also gets the backslash escapes that
	 * aapt needs for backslashes, apostrophes and double quotes. index.html takes them as they are.
	 */
	private void populateVariables(BuildSettings settings, File dir) throws BuildException, IOException {
		String appName = settings.getString(BuildSettings.APP_NAME, "");
		String appId = settings.getString(BuildSettings.APP_ID, "");
		String appVersion = settings.getString(BuildSettings.APP_VERSION, "1.0.0");
		String appDescription = settings.getString(BuildSettings.APP_DESCRIPTION, "");
		String appURL = getURL(settings);

		String authorName = settings.getString(BuildSettings.AUTHOR_NAME, "");
		String authorURL = settings.getString(BuildSettings.AUTHOR_URL, "");

		populate(new File(dir, "assets/www/index.html"),
			BuildSettings.APP_NAME, appName, BuildSettings.APP_URL, appURL);

		// Backslashes are doubled first; doing it after the other two replacements would double
		// the backslashes they add. For example, Bob's "App" becomes Bob\'s \"App\".
		populate(new File(dir, "res/values/strings.xml"),
			BuildSettings.APP_NAME, XMLWriter.escapeElement(appName).replace("\\", "\\\\").replace("'", "\\'").replace("\"", "\\\""));

		populate(new File(dir, "res/xml/config.xml"),
			BuildSettings.APP_NAME, XMLWriter.escapeElement(appName),
			BuildSettings.APP_ID, XMLWriter.escapeAttribute(appId),
			BuildSettings.APP_VERSION, XMLWriter.escapeAttribute(appVersion),
			BuildSettings.APP_DESCRIPTION, XMLWriter.escapeElement(appDescription),
			BuildSettings.AUTHOR_NAME, XMLWriter.escapeElement(authorName),
			BuildSettings.AUTHOR_URL, XMLWriter.escapeAttribute(authorURL));
	}

	/**
	 * Takes key/value pairs and applies them in order over the whole text, so a value containing a
	 * later key's placeholder gets replaced too. An odd-length list throws
	 * ArrayIndexOutOfBoundsException. For example, ("app.name", "Notes") turns every "${app.name}"
	 * into "Notes".
	 */
	private void populate(File file, String... replacements) throws IOException {
		String content = IOUtils.readString(file);

		for(int i = 0; i < replacements.length; i += 2) {
			content = content.replace(VARIABLE_BEGIN + replacements[i] + VARIABLE_END, replacements[i + 1]);
		}

		IOUtils.write(file, content);
	}

	private void replaceIcon(final BuildSettings settings, final BuildContext context, final File dir) throws IOException {
		String appIconPath = settings.getString(BuildSettings.APP_ICON, null);
		// Without a non-empty path to an existing file, the template's own icons stay in place.
		if(!StringUtils.isEmpty(appIconPath)) {
			final File appIconFile = new File(appIconPath);
			if(appIconFile.exists()) {

				// The filter passes directories and files named icon.png; the visitor acts only on
				// files, so each icon.png found is rewritten and its path relative to the template
				// root is logged.
				IOUtils.lookupTree(dir, file -> {
					if(file.isFile()) {
						context.logInfo("Replacing image: " + file.getAbsolutePath().substring(dir.getAbsolutePath().length()));
						replaceIcon(appIconFile, file);
					}

					return FileVisitor.CONTINUE_ALL;
				}, f -> f.isDirectory() || f.getName().equals("icon.png"));
			}
		}
	}

	/**
	 * Picks a square pixel size from the density qualifier of the icon's parent folder and writes
	 * a resized PNG. Folders that do not start with "drawable-", or that carry none of the listed
	 * qualifiers, get a plain byte copy of the source. For example, drawable-land-xxhdpi matches
	 * only "-xxhdpi" and gives 144, since "-hdpi" and "-xhdpi" need a dash right before the h or
	 * x.
	 */
	private void replaceIcon(File iconFile, File target) throws IOException {
		int size = -1;

		String parentName = target.getParentFile().getName();
		if(parentName.startsWith("drawable-")) {
			if(parentName.contains("-ldpi")) {
				size = 36;
			} else if(parentName.contains("-mdpi")) {
				size = 48;
			} else if(parentName.contains("-tvdpi")) {
				size = 64;
			} else if(parentName.contains("-hdpi")) {
				size = 72;
			} else if(parentName.contains("-xhdpi")) {
				size = 96;
			} else if(parentName.contains("-xxhdpi")) {
				size = 144;
			} else if(parentName.contains("-xxxhdpi")) {
				size = 192;
			}
		}

		if(size == -1) {
			IOUtils.copy(iconFile, target);
		} else {
			BufferedImage image = ImageIO.read(iconFile);
			image = resizeImage(image, size);
			PNGWriter.write(image, target);
		}
	}

	/**
	 * Draws the original stretched to size by size, ignoring its aspect ratio, into a new ARGB
	 * image.
	 */
	private BufferedImage resizeImage(BufferedImage original, int size) {
		BufferedImage resizedImage = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = resizedImage.createGraphics();
		// Src copies source pixels, alpha included, instead of blending them over the empty
		// target.
		g.setComposite(AlphaComposite.Src);

		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g.drawImage(original, 0, 0, size, size, null);
		g.dispose();
		return resizedImage;
	}

	private File getAaptBinaryFile(File targetDir) throws AndrolibException, IOException, BuildException {
		File aaptBinary;
		if(OSDetection.isWindows()) {
			aaptBinary = extractAaptBinary("/prebuilt/windows/aapt.exe", "aapt.exe", targetDir);
		} else if(OSDetection.isUnix()) {
			aaptBinary = extractAaptBinary("/prebuilt/linux/aapt_64", "aapt", targetDir);
		} else if(OSDetection.isMacOSX()) {
			aaptBinary = extractAaptBinary("/prebuilt/macosx/aapt_64", "aapt", targetDir);
		} else {
			throw new BuildException("Unsupported operation system: " + OSDetection.returnOS());
		}
		// The file has just been written, so the execute bit must be set before Androlib can run
		// it.
		if(!aaptBinary.setExecutable(true)) {
			throw new AndrolibException("Can't set aapt binary as executable");
		}

		return aaptBinary;

	}

	/**
	 * Copies a prebuilt aapt from Androlib's own class path resources, overwriting any earlier
	 * copy of the same name in targetDir.
	 */
	private File extractAaptBinary(String path, String name, File targetDir) throws IOException {
		File aapt = new File(targetDir, name);
		try (FileOutputStream out = new FileOutputStream(aapt)) {
			try (InputStream in = Androlib.class.getResourceAsStream(path)) {
				IOUtils.copy(in, out);
			}
		}
		return aapt;
	}

	private void signApk(final BuildSettings settings, final BuildContext context, final File apk) throws BuildException {
		context.logInfo("Signing app...");

		String keystore = settings.getString(AndroidBuildSettings.CERT_KEYSTORE, "");
		String storepass = settings.getString(AndroidBuildSettings.CERT_STOREPASS, "");
		String keypass = settings.getString(AndroidBuildSettings.CERT_KEYPASS, "");
		String alias = settings.getString(AndroidBuildSettings.CERT_ALIAS, "");
		String tsa = settings.getString(AndroidBuildSettings.CERT_TSA, "");

		// An unset or empty timestamp setting falls back to a fixed default service.
		if(tsa.isEmpty()) {
			tsa = "http://timestamp.digicert.com";
		}

		context.signJarFile(apk, new File(keystore), storepass, keypass, alias, tsa);
	}

}
