/*
 * Adapts the build's context interface to a running Maven build. The output and temp directories
 * are returned exactly as given to the constructor. Log calls go to the Maven log. Jar signing
 * runs the sign goal of the maven-jarsigner-plugin in-process through MojoExecutor, using the
 * project, session and plugin manager captured at construction. Signing failures reach callers as
 * BuildException rather than a Maven exception type.
 */
package com.torvevo.mobilekit.appbuilder.maven.plugin;

import com.torvevo.mobilekit.appbuilder.BuildContext;
import com.torvevo.mobilekit.appbuilder.BuildException;

import java.io.File;

import org.apache.maven.execution.MavenSession;
import org.apache.maven.plugin.BuildPluginManager;
import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugin.logging.Log;
import org.apache.maven.project.MavenProject;
import org.twdata.maven.mojoexecutor.MojoExecutor;

/**
 * Maps the {@link BuildContext} functionality to Maven
 */
public class MavenBuildContext implements BuildContext
{
	/**
	 * These three are used only together, to build the execution environment that the jarsigner
	 * plugin runs in.
	 */
	private final MavenProject mavenProject;
	private final MavenSession mavenSession;
	private final BuildPluginManager pluginManager;
	
	private final Log log;
	private final File targetDir;
	private final File tempDir;
	
	public MavenBuildContext(
			final MavenProject mavenProject,
			final MavenSession mavenSession,
			final BuildPluginManager pluginManager,
			final Log log, 
			final File targetDir, 
			final File tempDir)
	{
		this.mavenProject = mavenProject;
		this.mavenSession = mavenSession;
		this.pluginManager = pluginManager;
		
		this.log = log;
		this.targetDir = targetDir;
		this.tempDir = tempDir;
	}
	
	@Override
	public File getTargetDir()
	{
		return this.targetDir;
	}
	
	@Override
	public File getTempDir()
	{
		return this.tempDir;
	}
	
	@Override
	public void signJarFile(
			final File srcFile,
			final File keyStorePath,
			final String keyStorePass,
			final String keyPass,
			final String alias,
			final String tsa) throws BuildException
	{
		try
		{
			// Each argument becomes one element of the plugin's configuration. Files are passed
			// via getAbsolutePath, so a relative File resolves against the JVM working directory
			// here rather than inside the plugin.
			MojoExecutor.executeMojo(
					MojoExecutor.plugin(
							MojoExecutor.groupId("org.apache.maven.plugins"),
							MojoExecutor.artifactId("maven-jarsigner-plugin"),
							MojoExecutor.version("1.4")),
					MojoExecutor.goal("sign"),
					MojoExecutor.configuration(
							MojoExecutor.element(MojoExecutor.name("archive"), srcFile.getAbsolutePath()),
							MojoExecutor.element(MojoExecutor.name("keystore"), keyStorePath.getAbsolutePath()),
							MojoExecutor.element(MojoExecutor.name("storepass"), keyStorePass),
							MojoExecutor.element(MojoExecutor.name("keypass"), keyPass),
							MojoExecutor.element(MojoExecutor.name("alias"), alias),
							MojoExecutor.element(MojoExecutor.name("tsa"), tsa)),
					MojoExecutor.executionEnvironment(
							this.mavenProject,
							this.mavenSession,
							this.pluginManager));
		}
		catch(final MojoExecutionException e)
		{
			// The underlying failure is preferred; if there is none, the MojoExecutionException
			// itself is wrapped, so the BuildException always carries a non-null cause.
			Throwable cause = e.getCause();
			if(cause == null)
			{
				cause = e;
			}
			throw new BuildException(cause);
		}
	}
	
	@Override
	public void logError(final Exception e)
	{
		// Each log method forwards unchanged to the Maven Log given at construction.
		this.log.error(e);
	}
	
	@Override
	public void logError(final String msg)
	{
		this.log.error(msg);
	}
	
	@Override
	public void logInfo(final String msg)
	{
		this.log.info(msg);
	}
	
}
