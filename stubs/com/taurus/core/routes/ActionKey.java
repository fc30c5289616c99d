// Stand-in for the Taurus framework: marks a controller method as the handler of a command.
package com.taurus.core.routes;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface ActionKey {
    String value();
    int validate() default 0;
}
