/*
 * Stand-in for the build service, a server outside this project. It serves the one call that the
 * build-apps goal makes, POST /mobilekit-appbuilder/api/v1/build, on a local port: Android apps
 * are built for real with the project's own AndroidBuilder, iOS apps only by IosStandIn, as an
 * iOS build needs Xcode on a macOS host.
 *
 * Start: mvn -f stubs/build-service exec:java -Dexec.args=PORT
 */
package com.torvevo.mobilekit.appbuilder.stub;

import com.sun.net.httpserver.HttpServer;

import java.net.URI;

import org.glassfish.jersey.jdkhttp.JdkHttpServerFactory;
import org.glassfish.jersey.media.multipart.MultiPartFeature;
import org.glassfish.jersey.server.ResourceConfig;

public class BuildService {

    public static HttpServer start(final int port) {
        ResourceConfig config = new ResourceConfig(BuildResource.class, MultiPartFeature.class);
        return JdkHttpServerFactory.createHttpServer(URI.create("http://localhost:" + port + "/"), config);
    }

    public static void main(final String[] args) {
        start(Integer.parseInt(args[0]));
        System.out.println("Build service stand-in listening on http://localhost:" + args[0]);
    }
}
