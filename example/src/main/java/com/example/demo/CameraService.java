package com.example.demo;

import com.torvevo.mobile.service.annotations.MobileService;

/**
 * A service of the demo app: the build-apps goal reads the Cordova plugins it needs.
 */
@MobileService(plugins = {
        @MobileService.Plugin(name = "cordova-plugin-camera", spec = "4.0.3"),
        @MobileService.Plugin(source = MobileService.Source.GIT,
                spec = "https://github.com/example/cordova-plugin-barcode.git")
})
public class CameraService {
}
