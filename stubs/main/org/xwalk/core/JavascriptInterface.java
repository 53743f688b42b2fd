/*
 * Stand-in for the Crosswalk web runtime's annotation (org.xwalk.core.JavascriptInterface): marks
 * the methods that a page may call through a bridge object.
 */
package org.xwalk.core;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface JavascriptInterface {
}
