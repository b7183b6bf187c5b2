/*
 * Stand-in for the MobileService annotation of the mobile runtime library, which no registry
 * serves. It holds only the member that the build-apps goal reads from a service class: the
 * Cordova plugins that the service needs.
 */
package com.torvevo.mobile.service.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface MobileService {

    Plugin[] plugins() default {};

    /**
     * A Cordova plugin: an npm plugin by name and version spec, a git plugin by its url in spec.
     */
    @interface Plugin {
        String name() default "";

        String spec() default "";

        Source source() default Source.NPM;
    }

    enum Source {
        NPM, GIT
    }
}
