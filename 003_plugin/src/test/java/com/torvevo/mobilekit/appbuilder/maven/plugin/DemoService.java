package com.torvevo.mobilekit.appbuilder.maven.plugin;

import com.torvevo.mobile.service.annotations.MobileService;

/**
 * A user's service class, read by the goal from the compiled test classes.
 */
@MobileService(plugins = {
	@MobileService.Plugin(name = "cordova-plugin-camera", spec = "4.0.3"),
	@MobileService.Plugin(source = MobileService.Source.GIT, spec = "https://git.example/barcode.git")
})
public class DemoService
{
}
