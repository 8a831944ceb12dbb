/*
 * Stand-in for Capacitor's CapacitorPlugin annotation (Capacitor's Android runtime is served only
 * as Gradle source): the name under which the web page reaches a plugin.
 */
package com.getcapacitor.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface CapacitorPlugin {
    String name();
}
