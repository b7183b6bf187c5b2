/*
 * Part of the build service stand-in (see BuildService): a plain stand-in for the iOS build, which
 * needs Xcode on a macOS host. It packs an .ipa that holds only Payload/<name>.app/Info.plist.
 */
package com.torvevo.mobilekit.appbuilder.stub;

import com.torvevo.mobilekit.appbuilder.commons.BuildConfiguration;
import com.torvevo.mobilekit.appbuilder.util.IOUtils;
import com.torvevo.mobilekit.appbuilder.util.XMLWriter;
import com.torvevo.mobilekit.appbuilder.util.ZipUtils;

import java.io.File;
import java.io.IOException;

import javax.ws.rs.core.MediaType;

import org.glassfish.jersey.media.multipart.FormDataBodyPart;
import org.glassfish.jersey.media.multipart.FormDataMultiPart;

/**
 * Writes an XML-escaped app id, name and version into Info.plist under ios/Payload, zips Payload
 * into <name>.ipa, and returns its bytes and a log note as ios-app and ios-log.
 */
final class IosStandIn {

    private static final String INFO_PLIST = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
            + "<!DOCTYPE plist PUBLIC \"-//Apple//DTD PLIST 1.0//EN\" \"http://www.apple.com/DTDs/PropertyList-1.0.dtd\">\n"
            + "<plist version=\"1.0\">\n<dict>\n"
            + "    <key>CFBundleIdentifier</key>\n    <string>%s</string>\n"
            + "    <key>CFBundleName</key>\n    <string>%s</string>\n"
            + "    <key>CFBundleShortVersionString</key>\n    <string>%s</string>\n"
            + "</dict>\n</plist>\n";

    private IosStandIn() {
    }

    static void build(final BuildConfiguration configuration, final File dir, final FormDataMultiPart answer)
            throws IOException {
        String name = IOUtils.makeValidFilename(configuration.getAppName());
        File payload = new File(dir, "ios/Payload");
        File app = new File(payload, name + ".app");
        IOUtils.ensureDir(app);
        IOUtils.write(new File(app, "Info.plist"), String.format(INFO_PLIST,
                XMLWriter.escapeElement(configuration.getAppId()),
                XMLWriter.escapeElement(configuration.getAppName()),
                XMLWriter.escapeElement(configuration.getAppVersion())));

        File ipa = new File(dir, name + ".ipa");
        ZipUtils.zip(ipa, new File[] {payload});
        answer.bodyPart(new FormDataBodyPart("ios-app", IOUtils.readBytes(ipa), MediaType.APPLICATION_OCTET_STREAM_TYPE));
        answer.field("ios-log", "iOS build stand-in: an iOS build needs Xcode on a macOS host, so this .ipa is not"
                + " a built app and holds only Payload/" + name + ".app/Info.plist\n");
    }
}
