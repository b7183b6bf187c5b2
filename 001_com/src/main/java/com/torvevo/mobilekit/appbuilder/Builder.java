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
				StringBuilder url = new StringBuilder(appURL);
				String query = new URL(appURL).getQuery();
				if(StringUtils.isEmpty(query)) {
					url.append("?");
				} else {
					url.append("&");
				}
				url.append("cordova=true");
				
				return url.toString();
			} catch(MalformedURLException ex) {
				throw new BuildException(ex);
			}
		}
	} 

}
