package com.torvevo.mobilekit.appbuilder.maven.plugin;

import com.torvevo.mobilekit.appbuilder.commons.AndroidBuildConfiguration;
import com.torvevo.mobilekit.appbuilder.commons.BuildConfiguration;
import com.torvevo.mobilekit.appbuilder.util.IOUtils;
import com.torvevo.mobilekit.appbuilder.commons.IosBuildConfiguration;
import com.torvevo.mobilekit.appbuilder.commons.Platform;
import com.torvevo.mobilekit.appbuilder.commons.PluginConfiguration;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.logging.Handler;
import java.util.logging.Logger;

import javax.ws.rs.client.AsyncInvoker;
import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.client.Entity;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriBuilder;

import org.apache.bcel.classfile.AnnotationElementValue;
import org.apache.bcel.classfile.AnnotationEntry;
import org.apache.bcel.classfile.ArrayElementValue;
import org.apache.bcel.classfile.ElementValue;
import org.apache.bcel.classfile.JavaClass;
import org.apache.bcel.util.ClassLoaderRepository;
import org.apache.bcel.util.Repository;
import org.apache.commons.beanutils.PropertyUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.maven.artifact.Artifact;
import org.apache.maven.model.Build;
import org.apache.maven.model.Resource;
import org.apache.maven.plugin.AbstractMojo;
import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugin.MojoFailureException;
import org.apache.maven.plugins.annotations.Component;
import org.apache.maven.plugins.annotations.LifecyclePhase;
import org.apache.maven.plugins.annotations.Mojo;
import org.apache.maven.plugins.annotations.Parameter;
import org.apache.maven.plugins.annotations.ResolutionScope;
import org.apache.maven.project.MavenProject;
import org.glassfish.jersey.client.ClientConfig;
import org.glassfish.jersey.media.multipart.FormDataBodyPart;
import org.glassfish.jersey.media.multipart.FormDataMultiPart;
import org.glassfish.jersey.media.multipart.MultiPartFeature;
import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.jdom2.input.SAXBuilder;

/**
 * Builds Android and iOS apps. Uses the mobile.xml file.
 *
 * @goal build-apps
 * @phase package
 */
@Mojo(name = "build-apps", defaultPhase = LifecyclePhase.PACKAGE, requiresDependencyResolution = ResolutionScope.COMPILE)
public class AppBuilderMojo extends AbstractMojo
{
	/**
	 * Build target directory, defaults to <code>${project.build.directory}/mobile-apps</code>.
	 */
	@Parameter(defaultValue = "${project.build.directory}/mobile-apps")
	private File targetDir;
	
	/**
	 * Build service address, defaults to <code>https://build-service.example</code>.
	 */
	@Parameter(defaultValue = "https://build-service.example", property = "mobilekit.server")
	private String server;
	
	@Component
	private MavenProject mavenProject;
	
	/**
	 * Only valid during execute, while the project class loader is open.
	 */
	private Repository bcelRepository;
	
	/**
	 * Constructor.
	 */
	public AppBuilderMojo()
	{
		super();
	}
	
	/**
	 * Build entry point.
	 */
	@Override
	public void execute() throws MojoExecutionException, MojoFailureException
	{
		// Catches IllegalArgumentException from validation and from anywhere below, logs its
		// message and fails without attaching the cause.
		try
		{
			// redirect java.util.logging to maven log
			redirectJUL();
			
			File mobileXml = getMobileXml();
			if(mobileXml == null)
			{
				throw new MojoFailureException("No mobile.xml found, default location is: META-INF/mobile.xml");
			}
			
			try
			{
				// build jdom document to inspect
				//TODO can this be done with a SAX parser?
				SAXBuilder builder = new SAXBuilder();
				// do not resolve external entities
				builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
				builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				Document mobileDoc = builder.build(mobileXml);
				
				// open project classloader to read required annotations from class files
				// must be closed!
				try(URLClassLoader classLoader = new URLClassLoader(getClassloaderURLs()))
				{
					// BCEL parses class files through this loader without defining or initializing
					// the classes, so service code never runs.
					this.bcelRepository = new ClassLoaderRepository(classLoader);
					try
					{
						// create configuration which is sent to build service
						BuildConfiguration configuration = createBuildConfiguration(mobileDoc);
						
						// check build configuration
						checkBuildConfiguration(configuration);
						
						getLog().info("------------------------------------------------------------------------");
						getLog().info("Building mobile apps. This can take a few minutes...");
						// start build
						build(configuration);
					}
					finally
					{
						// Runs before the try-with-resources closes the class loader, so the
						// cached class files are dropped while the loader they were read through
						// is still open.
						this.bcelRepository.clear();
					}
				}
			}
			catch(IOException | JDOMException | InterruptedException | ExecutionException e)
			{
				// any exception during build should fail the plugin execution so other goals are aborted
				throw new MojoFailureException(e.getMessage(), e);
			}
		}
		catch(IllegalArgumentException iae)
		{
			// invalid configuration will fail the plugin execution so other goals are aborted
			getLog().error("------------------------------------------------------------------------");
			getLog().error(iae.getMessage());
			getLog().error("Please check the mobile.xml configuration");
			throw new MojoFailureException(iae.getMessage());
		}
	}
	
	private void build(BuildConfiguration configuration) throws InterruptedException, ExecutionException, FileNotFoundException, IOException, MojoFailureException
	{
		// create new client
		Client client = ClientBuilder.newClient(new ClientConfig(MultiPartFeature.class));
		
		// create new target
		WebTarget target = client.target(UriBuilder.fromUri(server).path("mobilekit-appbuilder/api/v1/build"));
		
		// we configure an async invoker which sends the request to the build service and awaits results
		AsyncInvoker asyncInvoker = target.request(MediaType.MULTIPART_FORM_DATA_TYPE).async();
		String json = BuildConfiguration.toJson(configuration);
		// get() blocks until the service answers, so the async invoker behaves synchronously here.
		Response response = asyncInvoker.post(Entity.json(json)).get();
		
		// just throw a failure if anything goes wrong
		// more detailed messages are provided by the build service itself if build failed
		if(response.getStatusInfo().getFamily() != Response.Status.Family.SUCCESSFUL)
		{
			String message = "The build service is temporarily unavailable, please try again later.";
			getLog().error("------------------------------------------------------------------------");
			getLog().error(message);
			throw new MojoFailureException(message);
		}
		
		// read the build response
		// the build service returns a FormDataMultiPart object with apk/ipa as attachments and log files as string values
		FormDataMultiPart answer = response.readEntity(FormDataMultiPart.class);
		
		// check for global error message which applies to both platforms
		// e.g. invalid configuration
		FormDataBodyPart part = answer.getField("error");
		// A global error aborts before the target directory is created or anything is written to
		// it.
		if(part != null)
		{
			// throw new mojo failure to mark execution as failed
			// this will abort the maven build and prevent execution of following goals
			throw new MojoFailureException(part.getValue());
		}
		
		// ensure target directory is available
		IOUtils.ensureDir(this.targetDir);
		
		// Apps and logs of every platform are saved before any platform error is thrown, so the
		// log of a failed platform and the app of a successful one are still on disk when the
		// build fails.
		for(Platform platform : Platform.values())
		{
			String platformValue = platform.value();
			
			// check if an apk/ipa is sent
			part = answer.getField(platformValue + "-app");
			if(part != null)
			{
				// read app file and save it in the configured target folder
				try(InputStream in = part.getEntityAs(InputStream.class))
				{
					getLog().info("------------------------------------------------------------------------");
					getLog().info(platform.caption());
					// Both platforms share the sanitized app name and differ only by extension; an
					// existing file of that name is overwritten.
					File file = new File(this.targetDir, IOUtils.makeValidFilename(configuration.getAppName()) + "." + platform.fileExtension());
					try(FileOutputStream out = new FileOutputStream(file))
					{
						IOUtils.copy(in, out);
					}
					getLog().info(file.getAbsolutePath());
				}
			}
			
			// check if a log file is sent
			part = answer.getField(platformValue + "-log");
			if(part != null)
			{
				// read log file and save it in the configured target folder
				IOUtils.write(new File(this.targetDir, platformValue + ".log"), part.getValue());
			}
		}
		
		// check again for platform specific error messages
		for(Platform platform : Platform.values())
		{
			part = answer.getField(platform.value() + "-error");
			if(part != null)
			{
				// throw new mojo failure to mark execution as failed
				// this will abort the maven build and prevent execution of following goals
				throw new MojoFailureException(part.getValue());
			}
		}
	}
	
	private BuildConfiguration createBuildConfiguration(Document mobileDoc) throws IOException, JDOMException, MojoFailureException
	{
		// create new object which is sent to the build service
		BuildConfiguration configuration = new BuildConfiguration();
		
		// we need the root element first
		Element rootElement = mobileDoc.getRootElement();
		
		// set attributes
		// if no value is provided by mobile.xml, the "defaultValue" attribute of get[Child]ElementValue() is tried to read from other places (e.g. maven project)
		// if no value is set until then, the field is empty
		configuration.setAppName(getChildElementValue(rootElement, "name", "${maven:project.name}"));
		configuration.setAppId(getChildElementValue(rootElement, "id", "${maven:project.groupId}.${maven:project.artifactId}"));
		configuration.setAppVersion(getChildElementValue(rootElement, "version", "${maven:project.version}"));
		configuration.setAppDescription(getChildElementValue(rootElement, "description", "${maven:project.description}"));
		configuration.setAppUrl(getChildElementValue(rootElement, "url", "${maven:project.url}"));
		configuration.setAppIcon(getFileContents(getChildElementValue(rootElement, "icon", null)));
		configuration.setAuthorName(getChildElementValue(rootElement, "author-name", "${maven:project.organization.name}"));
		configuration.setAuthorUrl(getChildElementValue(rootElement, "author-url", "${maven:project.organization.url}"));
		// Boolean.valueOf gives true only for "true" in any case; a missing element or any other
		// text gives false.
		configuration.setDebuggable(Boolean.valueOf(getChildElementValue(rootElement, "debuggable", null)));
		
		// add android build configuration
		Element androidElement = rootElement.getChild("android", rootElement.getNamespace());
		if(androidElement != null)
		{
			AndroidBuildConfiguration androidConfiguration = new AndroidBuildConfiguration();
			androidConfiguration.setKeystore(getFileContents(getChildElementValue(androidElement, "keystore", null)));
			// Defaults of "" keep missing passwords and alias non-null.
			androidConfiguration.setStorepass(getChildElementValue(androidElement, "storepass", ""));
			androidConfiguration.setKeypass(getChildElementValue(androidElement, "keypass", ""));
			androidConfiguration.setAlias(getChildElementValue(androidElement, "alias", ""));
			
			// set in configuration object
			configuration.setAndroidBuildConfiguration(androidConfiguration);
		}
		
		// add ios build configuration
		Element iosElement = rootElement.getChild("ios", rootElement.getNamespace());
		if(iosElement != null)
		{
			IosBuildConfiguration iosConfiguration = new IosBuildConfiguration();
			iosConfiguration.setCertificate(getFileContents(getChildElementValue(iosElement, "certificate", null)));
			iosConfiguration.setProfile(getFileContents(getChildElementValue(iosElement, "profile", null)));
			iosConfiguration.setPassword(getChildElementValue(iosElement, "password", ""));
			
			// set in configuration object
			configuration.setIosBuildConfiguration(iosConfiguration);
		}
		
		// get services element
		Element servicesElement = rootElement.getChild("services", rootElement.getNamespace());
		if(servicesElement != null)
		{
			// iterate "service" elements
			for(Element serviceElement : servicesElement.getChildren("service", servicesElement.getNamespace()))
			{
				// read service definition and add it to configuration
				readService(configuration, serviceElement);
			}
		}
		
		// theme and widgetset
		configuration.setTheme(getChildElementValue(rootElement, "theme", "valo"));
		configuration.setWidgetset(getChildElementValue(rootElement, "widgetset", "com.vaadin.DefaultWidgetSet"));
		
		// directives for Content-Security-Policy
		Element cspElement = rootElement.getChild("content-security-policy", rootElement.getNamespace());
		if(cspElement != null)
		{
			// iterate "directive" elements
			for(Element directiveElement : cspElement.getChildren("directive", cspElement.getNamespace()))
			{
				// read attributes of directive element
				String name = directiveElement.getAttributeValue("name");
				// Blank values are dropped, so a directive may be added with an empty array.
				String[] values = directiveElement.getChildren("value", directiveElement.getNamespace()).stream()
					.map(Element::getTextTrim)
					.filter(t -> t.length() > 0)
					.toArray(String[]::new);
				
				// add in configuration
				configuration.getContentSecurityPolicy().addDirectives(name, values);
			}
		}
		
		return configuration;
	}
	
	private void readService(BuildConfiguration configuration, Element serviceElement) throws MojoFailureException
	{
		// get the service definition class name
		String serviceClassName = serviceElement.getAttributeValue("class");
		
		// load the class' java.lang.Class-equivalent object from repository
		// BCEL only reads the class file and does not load the class itself
		JavaClass serviceClass = null;
		try
		{
			serviceClass = this.bcelRepository.loadClass(serviceClassName);
		}
		catch(ClassNotFoundException ignore)
		{
		}
		
		// A missing class is reported here with its name instead of the swallowed
		// ClassNotFoundException.
		if(serviceClass == null)
		{
			throw new MojoFailureException("Service class not found: " + serviceClassName);
		}
		
		// find MobileService annotation of service class
		AnnotationEntry mobileServiceAnnotation = Arrays.stream(serviceClass.getAnnotationEntries())
			.filter(a -> a.getAnnotationType().equals("Lcom/torvevo/mobile/service/annotations/MobileService;"))
			.findFirst()
			.orElse(null);
		
		if(mobileServiceAnnotation != null)
		{
			// get plugins element and read annotations if present
			ElementValue pluginsValue = Arrays.stream(mobileServiceAnnotation.getElementValuePairs())
				.filter(evp -> "plugins".equals(evp.getNameString()))
				.map(evp -> evp.getValue())
				.findFirst()
				.orElse(null);
			
			// check if we have an array here
			if(pluginsValue instanceof ArrayElementValue)
			{
				for(ElementValue pluginValue : ((ArrayElementValue)pluginsValue).getElementValuesArray())
				{
					//TODO detect conflicting plugin setups, e.g. plugin with same name but different sources
					readPlugin(configuration, pluginValue);
				}
			}
		}
	}

	private void readPlugin(BuildConfiguration configuration, ElementValue pluginValue)
	{
		// Every entry of the plugins array is cast to a nested annotation; any other element type
		// fails with ClassCastException.
		AnnotationEntry pluginAnnotation = ((AnnotationElementValue)pluginValue).getAnnotationEntry();
		
		// Annotation values left at their declared default are not written to the class file, so a
		// missing source is treated as "NPM" here.
		String source = Arrays.stream(pluginAnnotation.getElementValuePairs())
			.filter(evp -> "source".equals(evp.getNameString()))
			.map(evp -> evp.getValue().stringifyValue())
			.findFirst()
			.orElse("NPM");
		
		String spec = Arrays.stream(pluginAnnotation.getElementValuePairs())
			.filter(evp -> "spec".equals(evp.getNameString()))
			.map(evp -> evp.getValue().stringifyValue())
			.findFirst()
			.orElse("");
		
		// An NPM plugin without a name or a GIT plugin without a spec is skipped, and any other
		// source is ignored without a message.
		switch(source)
		{
			case "NPM":
				String name = Arrays.stream(pluginAnnotation.getElementValuePairs())
					.filter(evp -> "name".equals(evp.getNameString()))
					.map(evp -> evp.getValue().stringifyValue())
					.findFirst()
					.orElse("");
				
				if(name != null && name.length() > 0)
				{
					configuration.addPlugin(PluginConfiguration.npm(name, spec));
				}
				break;
			
			case "GIT":
				if(spec != null && spec.length() > 0)
				{
					configuration.addPlugin(PluginConfiguration.git(spec));
				}
				break;
				
			default:
				break;
		}
	}

	private String getChildElementValue(Element parent, String name, String defaultValue)
	{
		String value = null;
		Element child = parent.getChild(name, parent.getNamespace());
		if(child != null)
		{
			// getTextTrim never returns null, so an empty element yields "" and keeps it; the
			// default is used only when the element is missing.
			value = child.getTextTrim();
		}
		
		if(value == null)
		{
			value = defaultValue;
		}
		
		if(value != null)
		{
			// replace variables in string
			value = replaceVariables(value);
		}
		return value;
	}
	
	// reads place holders like ${maven:project.name} from string and replaces them with actual values
	private String replaceVariables(String value)
	{
		int varStart;
		// Scanning restarts at the start after each substitution, so placeholders inside a
		// substituted value are expanded too. An unclosed "${" stops the loop and leaves the rest
		// as written. A value that is not set becomes "". Example:
		// "${maven:project.groupId}.${maven:project.artifactId}" with groupId "org.example" and
		// artifactId "app" gives "org.example.app".
		while((varStart = value.indexOf("${")) != -1)
		{
			int varStop = value.indexOf('}', varStart);
			if(varStop == -1)
			{
				break;
			}
			String variable = value.substring(varStart + 2, varStop);
			String variableValue = getVariableValue(variable);
			value = value.substring(0, varStart) + StringUtils.defaultString(variableValue) + value.substring(varStop + 1);
		}
		return value;
	}
	
	private String getVariableValue(String variable)
	{
		// Without a colon the placeholder becomes its own name, e.g. "${foo}" becomes "foo". An
		// unknown type drops only the prefix, e.g. "${env:HOME}" becomes "HOME".
		int colon = variable.indexOf(':');
		if(colon == -1)
		{
			return variable;
		}
		String type = variable.substring(0, colon);
		String name = variable.substring(colon + 1);
		
		switch(type)
		{
			case "maven":
				// variables starting with maven: refer to maven project model
				return getMavenVariableValue(name);
		}
		return name;
	}
	
	private String getMavenVariableValue(String name)
	{
		// "project.organization.name" walks getOrganization() then getName() on the project. A
		// null along the way ends the walk and returns null. A failed property lookup logs a
		// warning and returns the raw name, e.g. "project.organization.name".
		String[] parts = name.split("\\.");
		switch(parts[0])
		{
			case "project":
				// handle properties which belong to the project model
				Object value = this.mavenProject;
				for(int i = 1;i < parts.length && value != null;i++)
				{
					try
					{
						value = PropertyUtils.getProperty(value, parts[i]);
					}
					catch(Exception e)
					{
						getLog().warn("Maven variable not found: " + name);
						return name;
					}
				}
				return value == null ? null : String.valueOf(value);
		}
		// Only the "project" root is resolved; any other first segment returns the name unchanged.
		return name;
	}

	private byte[] getFileContents(String path) throws IOException
	{
		// Relative paths are resolved against the project base directory. An empty path or a
		// missing file returns null instead of failing.
		if(path != null && path.length() > 0)
		{
			// relative paths refer to maven project base directory
			File file = new File(this.mavenProject.getBasedir(), path);
			if(file.exists())
			{
				// read file bytes if it exists
				return IOUtils.readBytes(file);
			}
		}
		// return null if path is empty or file does not exist
		return null;
	}
	
	private File getMobileXml()
	{
		// get build object of project model
		Build build = this.mavenProject.getBuild();
		
		// check standard location
		File mobileXml = new File(build.getSourceDirectory(), "META-INF/mobile.xml");
		// The source directory is checked first, then resource directories in declared order; the
		// first match wins.
		if(mobileXml.exists())
		{
			return mobileXml;
		}
		
		// check resource folders
		for(Resource resource : build.getResources())
		{
			mobileXml = new File(resource.getDirectory(), "META-INF/mobile.xml");
			if(mobileXml.exists())
			{
				return mobileXml;
			}
		}
		return null;
	}
	
	private void checkBuildConfiguration(BuildConfiguration configuration) throws IllegalArgumentException
	{
		if(StringUtils.isEmpty(configuration.getAppId()))
		{
			throw new IllegalArgumentException("App id is not set");
		}
		
		AndroidBuildConfiguration androidBuildConfiguration = configuration.getAndroidBuildConfiguration();
		IosBuildConfiguration iosBuildConfiguration = configuration.getIosBuildConfiguration();
		
		// At least one of the android or ios elements must be present.
		if(androidBuildConfiguration == null
			&& iosBuildConfiguration == null)
		{
			throw new IllegalArgumentException("No platform selected");
			
		}
		
		if(androidBuildConfiguration != null)
		{
			// A keystore path that is empty or names a missing file leaves the contents null and
			// fails here. Passwords, alias and the iOS profile are not checked.
			byte[] keystore = androidBuildConfiguration.getKeystore();
			if(ArrayUtils.isEmpty(keystore))
			{
				throw new IllegalArgumentException("No keystore set for android build");
			}
		}
		
		if(iosBuildConfiguration != null)
		{
			byte[] certificate = iosBuildConfiguration.getCertificate();
			if(ArrayUtils.isEmpty(certificate))
			{
				throw new IllegalArgumentException("No certificate set for iOS build");
			}
		}
	}
	
	private URL[] getClassloaderURLs() throws MalformedURLException
	{
		List<URL> urls = new ArrayList<>();
		
		// project build output directory
		urls.add(new File(this.mavenProject.getBuild().getOutputDirectory()).toURI().toURL());
		
		// all project dependencies as jar or folder
		Set<Artifact> artifacts = this.mavenProject.getDependencyArtifacts();
		for(Artifact artifact : artifacts)
		{
			//TODO check for pom/war
			urls.add(artifact.getFile().toURI().toURL());
		}
		return urls.toArray(new URL[urls.size()]);
	}
	
	private void redirectJUL()
	{
		// The empty name is the JUL root logger. Its handlers are replaced for the whole JVM for
		// the rest of the Maven run, so JUL output goes only to the Maven log.
		Logger logger = Logger.getLogger("");
		for(Handler handler : logger.getHandlers())
		{
			logger.removeHandler(handler);
		}
		
		logger.addHandler(new MavenLoggerHandler(getLog()));
	}
}
