/*
 * Turns a BuildConfiguration into JSON and back, checking that byte arrays, nested platform
 * settings, plugins and defaults all survive, and that a sparse JSON object keeps the defaults.
 */
package com.torvevo.mobilekit.appbuilder.commons;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Base64;

import org.junit.Test;

public class BuildConfigurationTest {
    @Test
    public void configurationTravelsAsJson() {
        // Includes 0x89, zero and -1, so the round trip covers bytes outside ASCII and negative
        // byte values.
        byte[] icon = {(byte) 0x89, 'P', 'N', 'G', 0, -1};
        byte[] keystore = {1, 2, 3};
        byte[] certificate = {9, 8, 7};
        BuildConfiguration configuration = new BuildConfiguration()
                .setAppName("Demo")
                .setAppId("org.example.demo")
                .setAppIcon(icon)
                .setAndroidBuildConfiguration(new AndroidBuildConfiguration().setKeystore(keystore).setAlias("demo"))
                .setIosBuildConfiguration(new IosBuildConfiguration().setCertificate(certificate))
                .addPlugin(PluginConfiguration.npm("cordova-plugin-camera", "4.0.3"))
                .addPlugin(PluginConfiguration.npm("cordova-plugin-camera", "5.0.0"))
                .addPlugin(PluginConfiguration.git("https://git.example/barcode.git"))
                .addPlugin(PluginConfiguration.git("https://git.example/barcode.git"));

        String json = BuildConfiguration.toJson(configuration);
        // Both arrays must appear in the JSON as quoted base64 strings.
        assertTrue(json, json.contains("\"" + Base64.getEncoder().encodeToString(icon) + "\""));
        assertTrue(json, json.contains("\"" + Base64.getEncoder().encodeToString(keystore) + "\""));

        BuildConfiguration back = BuildConfiguration.fromJson(json);
        assertEquals("Demo", back.getAppName());
        assertEquals("org.example.demo", back.getAppId());
        assertArrayEquals(icon, back.getAppIcon());
        assertArrayEquals(keystore, back.getAndroidBuildConfiguration().getKeystore());
        assertEquals("demo", back.getAndroidBuildConfiguration().getAlias());
        assertArrayEquals(certificate, back.getIosBuildConfiguration().getCertificate());
        assertEquals(Arrays.asList(configuration.getPlugins()), Arrays.asList(back.getPlugins()));
        // Three default plugins plus two of the four added ones make five, so the repeated camera
        // and the repeated git plugin do not add entries.
        assertEquals(5, back.getPlugins().length);
        // Index 3 holds 4.0.3, the camera spec that was added first, not the later 5.0.0.
        assertEquals("4.0.3", back.getPlugins()[3].getSpec());
        assertEquals(configuration.getContentSecurityPolicy(), back.getContentSecurityPolicy());
        // The theme was never set, so this is its default.
        assertEquals("valo", back.getTheme());
    }

    @Test
    public void missingFieldsKeepTheDefaults() {
        // JSON that names only appName; every other field must keep its default.
        BuildConfiguration configuration = BuildConfiguration.fromJson("{\"appName\":\"Demo\"}");
        assertEquals(3, configuration.getPlugins().length);
        // default-src maps to a list holding "*".
        assertEquals("[*]", configuration.getContentSecurityPolicy().get("default-src").toString());
        assertEquals("com.vaadin.DefaultWidgetSet", configuration.getWidgetset());
    }
}
