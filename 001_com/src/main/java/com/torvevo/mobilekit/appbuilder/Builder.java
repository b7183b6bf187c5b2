/*
 * Defines the single build entry point and a shared base class. The base class has a helper that
 * turns the configured app URL into the address the app loads, with a marker query parameter
 * added.
 */
package com.torvevo.mobilekit.appbuilder;

import java.net.MalformedURLException;
import java.net.URL;

import org.apache.commons.lang3.StringUtils;

public interface Builder {

	BuildResult buildApp(BuildSettings settings, BuildContext context) throws BuildException;
	
	abstract class Abstract implements Builder {
		
		protected String getURL(BuildSettings settings) throws BuildException {
			String appURL = settings.getString(BuildSettings.APP_URL, "");
			
			try {
				// the marker goes before a fragment, e.g. "https://example.org/#/home" gives
				// "https://example.org/?cordova=true#/home"
				int fragment = appURL.indexOf('#');
				StringBuilder url = new StringBuilder(fragment == -1 ? appURL : appURL.substring(0, fragment));
				// URL.getQuery leaves out the fragment, so a '?' inside the fragment does not
				// count; an existing query such as x=1 gets "&cordova=true" after it.
				String query = new URL(appURL).getQuery();
				if(StringUtils.isEmpty(query)) {
					url.append("?");
				} else {
					url.append("&");
				}
				url.append("cordova=true");
				if(fragment != -1) {
					url.append(appURL.substring(fragment));
				}
				
				return url.toString();
			} catch(MalformedURLException ex) {
				// A missing or empty app URL is malformed and surfaces here as a BuildException.
				throw new BuildException(ex);
			}
		}
	} 

}
