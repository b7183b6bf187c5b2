/*
 * Runs AppBuilderMojo on a MavenProject built in memory in a temp folder, sending builds to an
 * in-process build service that starts once for the class. Each test writes its own mobile.xml and
 * copies the example's icon and keys into the project folder, then checks the saved apps and logs
 * or the failure message. The service is started before any test and stopped after the last one.
 */
package com.torvevo.mobilekit.appbuilder.maven.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpServer;
import com.torvevo.mobilekit.appbuilder.stub.BuildService;
import com.torvevo.mobilekit.appbuilder.util.IOUtils;

import java.io.File;
import java.util.Collections;
import java.util.zip.ZipFile;

import org.apache.maven.model.Build;
import org.apache.maven.model.Model;
import org.apache.maven.model.Resource;
import org.apache.maven.plugin.MojoFailureException;
import org.apache.maven.project.MavenProject;
import org.junit.AfterClass;
import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class AppBuilderMojoTest
{
	/**
	 * Resolved against the working directory, so the tests must run from within the plugin module.
	 */
	private static final File EXAMPLE = new File("../example").getAbsoluteFile();
	
	/**
	 * The file and alias match the keys that execute copies into the project folder; the keystore
	 * path is relative to that folder.
	 */
	private static final String ANDROID = "<android><keystore>android.p12</keystore>"
		+ "<storepass>android</storepass><keypass>android</keypass><alias>demo</alias></android>";
	
	private static final String IOS = "<ios><certificate>ios.p12</certificate></ios>";
	
	private static HttpServer server;
	
	@Rule
	public TemporaryFolder temp = new TemporaryFolder();
	
	@BeforeClass
	public static void startBuildService()
	{
		// Port 0 lets the system choose a free port; execute reads the actual port from the server
		// address.
		server = BuildService.start(0);
	}
	
	@AfterClass
	public static void stopBuildService()
	{
		// Stops at once, without waiting for exchanges still open.
		server.stop(0);
	}
	
	@Test
	public void buildsAndSavesBothApps() throws Exception
	{
		// The Android build runs aapt, which the build tool bundles only for x86.
		Assume.assumeTrue("apktool 2.6.1 bundles aapt for x86 only, this machine is " + System.getProperty("os.arch"),
			System.getProperty("os.arch").matches("amd64|x86_64|x86|i386"));
		
		File apps = execute("<id>org.example.demo</id><url>https://example.org/demo</url><icon>icon.png</icon>"
			+ ANDROID + IOS + "<services><service class=\"" + DemoService.class.getName() + "\"/></services>");
		
		// the name is the project's, through the ${maven:project.name} default
		try(ZipFile apk = new ZipFile(new File(apps, "Demo Project.apk")))
		{
			// The signature file takes its name from the alias demo, so it shows that the APK was
			// signed.
			assertTrue(apk.getEntry("META-INF/DEMO.SF") != null);
		}
		try(ZipFile ipa = new ZipFile(new File(apps, "Demo Project.ipa")))
		{
			assertTrue(ipa.getEntry("Payload/Demo Project.app/Info.plist") != null);
		}
		String log = IOUtils.readString(new File(apps, "android.log"));
		// The plugins from DemoService's annotation reach the Android log in the order they are
		// declared.
		assertTrue(log, log.contains("npm:cordova-plugin-camera@4.0.3 git:https://git.example/barcode.git"));
		assertTrue(IOUtils.readString(new File(apps, "ios.log")).contains("stand-in"));
	}
	
	@Test
	public void invalidConfigurationsFailTheGoal() throws Exception
	{
		// With null no mobile.xml is written at all.
		assertFailure(null, "No mobile.xml found, default location is: META-INF/mobile.xml");
		assertFailure("<id/>" + ANDROID, "App id is not set");
		assertFailure("<id>org.example.demo</id>", "No platform selected");
		// Names a keystore file that is not in the project folder and gives no passwords.
		assertFailure("<id>org.example.demo</id><android><keystore>missing.p12</keystore></android>", "No keystore set for android build");
	}
	
	@Test
	public void platformErrorFailsTheGoalAfterTheFilesAreSaved() throws Exception
	{
		// The same folder execute writes to.
		File apps = new File(temp.getRoot(), "target/mobile-apps");
		// The Android build fails on the URL while iOS still succeeds; the next lines show the iOS
		// app and the Android log are saved before the goal fails.
		assertFailure("<id>org.example.demo</id><url>not-a-url</url>" + ANDROID + IOS,
			"com.torvevo.mobilekit.appbuilder.BuildException: java.net.MalformedURLException: no protocol: not-a-url");
		assertTrue(new File(apps, "Demo Project.ipa").isFile());
		assertTrue(IOUtils.readString(new File(apps, "android.log")).contains("MalformedURLException"));
		// the project has no url, so ${maven:project.url} is sent empty
		assertFailure("<id>org.example.demo</id>" + ANDROID,
			"com.torvevo.mobilekit.appbuilder.BuildException: java.net.MalformedURLException: no protocol: ");
	}
	
	/**
	 * Passes only if execute throws MojoFailureException with exactly this message.
	 */
	private void assertFailure(String mobileXml, String message) throws Exception
	{
		try
		{
			execute(mobileXml);
			fail("the goal passed, expected: " + message);
		}
		catch(MojoFailureException expected)
		{
			assertEquals(message, expected.getMessage());
		}
	}
	
	/**
	 * Runs the goal on a project in the temp folder, with the mobile.xml children given, or none,
	 * and the test classes as its compiled classes. Returns the target folder of the apps.
	 */
	private File execute(String mobileXml) throws Exception
	{
		// the example's icon and keys, in the project folder as the paths are relative to it
		File base = temp.getRoot();
		// The files are copied on every call, so a second call in one test overwrites them.
		IOUtils.copy(new File(EXAMPLE, "icon.png"), new File(base, "icon.png"));
		IOUtils.copy(new File(EXAMPLE, "signing/android.p12"), new File(base, "android.p12"));
		IOUtils.copy(new File(EXAMPLE, "signing/ios-certificate.p12"), new File(base, "ios.p12"));
		File resources = new File(base, "src/main/resources");
		IOUtils.ensureDir(new File(resources, "META-INF"));
		if(mobileXml != null)
		{
			// The given children are wrapped in the mobile root element.
			IOUtils.write(new File(resources, "META-INF/mobile.xml"), "<mobile>" + mobileXml + "</mobile>");
		}
		
		Model model = new Model();
		model.setGroupId("org.example");
		model.setArtifactId("demo");
		model.setVersion("1.2.3");
		model.setName("Demo Project");
		Build build = new Build();
		build.setSourceDirectory(new File(base, "src/main/java").getPath());
		// Points the output folder at the compiled test classes, where the goal reads DemoService
		// and its annotation.
		build.setOutputDirectory(new File(DemoService.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath());
		Resource resource = new Resource();
		resource.setDirectory(resources.getPath());
		build.addResource(resource);
		model.setBuild(build);
		MavenProject project = new MavenProject(model);
		// No pom.xml is written; the file only gives the project its base folder, the temp root.
		project.setFile(new File(base, "pom.xml"));
		// An empty set, so the goal finds no dependency artifacts.
		project.setDependencyArtifacts(Collections.emptySet());
		
		File apps = new File(base, "target/mobile-apps");
		AppBuilderMojo mojo = new AppBuilderMojo();
		set(mojo, "mavenProject", project);
		set(mojo, "targetDir", apps);
		set(mojo, "server", "http://localhost:" + server.getAddress().getPort());
		mojo.execute();
		return apps;
	}
	
	/**
	 * Fills a private field of the goal that Maven would otherwise inject.
	 */
	private static void set(Object target, String field, Object value) throws ReflectiveOperationException
	{
		java.lang.reflect.Field f = AppBuilderMojo.class.getDeclaredField(field);
		f.setAccessible(true);
		f.set(target, value);
	}
}
