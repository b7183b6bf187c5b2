/*
 * Setting keys for signing the Android package: a switch, keystore credentials, alias and
 * timestamp service.
 */
package com.torvevo.mobilekit.appbuilder.android;

public interface AndroidBuildSettings {

	String CERT_USE = "cert.use";

	String CERT_KEYSTORE = "cert.keystore";
	String CERT_STOREPASS = "cert.storepass";
	String CERT_KEYPASS = "cert.keypass";
	String CERT_ALIAS = "cert.alias";

	String CERT_TSA = "cert.tsa";

}
