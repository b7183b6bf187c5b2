/*
 * Part of the build service stand-in (see BuildService): takes a build configuration as JSON and
 * answers with the apps, logs and errors as multipart/form-data fields.
 */
package com.torvevo.mobilekit.appbuilder.stub;

import com.torvevo.mobilekit.appbuilder.BuildException;
import com.torvevo.mobilekit.appbuilder.BuildResult;
import com.torvevo.mobilekit.appbuilder.BuildSettings;
import com.torvevo.mobilekit.appbuilder.android.AndroidBuildSettings;
import com.torvevo.mobilekit.appbuilder.android.AndroidBuilder;
import com.torvevo.mobilekit.appbuilder.commons.AndroidBuildConfiguration;
import com.torvevo.mobilekit.appbuilder.commons.BuildConfiguration;
import com.torvevo.mobilekit.appbuilder.commons.PluginConfiguration;
import com.torvevo.mobilekit.appbuilder.util.IOUtils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;

import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

import org.glassfish.jersey.media.multipart.FormDataBodyPart;
import org.glassfish.jersey.media.multipart.FormDataMultiPart;

@javax.ws.rs.Path("mobilekit-appbuilder/api/v1/build")
public class BuildResource {

    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.MULTIPART_FORM_DATA)
    public FormDataMultiPart build(final String json) throws IOException {
        FormDataMultiPart answer = new FormDataMultiPart();
        BuildConfiguration configuration;
        try {
            configuration = BuildConfiguration.fromJson(json);
        } catch (RuntimeException e) {
            configuration = null;
        }
        if (configuration == null) {
            return answer.field("error", "No readable build configuration");
        }

        // each request works in a temp folder of its own, removed when the answer is ready
        Path dir = Files.createTempDirectory("build-service");
        try {
            if (configuration.getAndroidBuildConfiguration() != null) {
                buildAndroid(configuration, dir.toFile(), answer);
            }
            if (configuration.getIosBuildConfiguration() != null) {
                IosStandIn.build(configuration, dir.toFile(), answer);
            }
        } finally {
            try (Stream<Path> files = Files.walk(dir)) {
                files.sorted(Comparator.reverseOrder()).forEach(file -> file.toFile().delete());
            }
        }
        return answer;
    }

    private void buildAndroid(final BuildConfiguration configuration, final File dir, final FormDataMultiPart answer)
            throws IOException {
        AndroidBuildConfiguration android = configuration.getAndroidBuildConfiguration();
        BuildSettings settings = new BuildSettings();
        settings.putString(BuildSettings.APP_NAME, configuration.getAppName());
        settings.putString(BuildSettings.APP_ID, configuration.getAppId());
        settings.putString(BuildSettings.APP_VERSION, configuration.getAppVersion());
        settings.putString(BuildSettings.APP_DESCRIPTION, configuration.getAppDescription());
        settings.putString(BuildSettings.APP_URL, configuration.getAppUrl());
        settings.putString(BuildSettings.AUTHOR_NAME, configuration.getAuthorName());
        settings.putString(BuildSettings.AUTHOR_URL, configuration.getAuthorUrl());
        settings.putString(BuildSettings.APP_ICON, writeFile(dir, "app-icon.png", configuration.getAppIcon()));
        settings.putBoolean(AndroidBuildSettings.CERT_USE, android.getKeystore() != null);
        settings.putString(AndroidBuildSettings.CERT_KEYSTORE, writeFile(dir, "android.keystore", android.getKeystore()));
        settings.putString(AndroidBuildSettings.CERT_STOREPASS, android.getStorepass());
        settings.putString(AndroidBuildSettings.CERT_KEYPASS, android.getKeypass());
        settings.putString(AndroidBuildSettings.CERT_ALIAS, android.getAlias());

        StubBuildContext context = new StubBuildContext(dir, new File(dir, "work"));
        StringBuilder plugins = new StringBuilder("Plugins:");
        for (PluginConfiguration plugin : configuration.plugins()) {
            plugins.append(' ').append(plugin.getSource()).append(':')
                    .append(plugin.getName() == null ? "" : plugin.getName() + "@").append(plugin.getSpec());
        }
        context.logInfo(plugins.toString());
        context.logInfo("Content security policy: " + configuration.getContentSecurityPolicy());
        try {
            BuildResult result = new AndroidBuilder().buildApp(settings, context);
            answer.bodyPart(new FormDataBodyPart("android-app", IOUtils.readBytes(result.getAppArchive()),
                    MediaType.APPLICATION_OCTET_STREAM_TYPE));
        } catch (BuildException e) {
            context.logError(e);
            answer.field("android-error", e.getMessage());
        }
        answer.field("android-log", context.getLog());
    }

    /**
     * Writes the bytes to a file in dir and returns its path, or null when there are none.
     */
    private String writeFile(final File dir, final String name, final byte[] bytes) throws IOException {
        if (bytes == null) {
            return null;
        }
        File file = new File(dir, name);
        Files.write(file.toPath(), bytes);
        return file.getAbsolutePath();
    }
}
