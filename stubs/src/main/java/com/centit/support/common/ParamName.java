/*
 * Stand-in for com.centit.support.common.ParamName (outside library, not served by any registry):
 * names a method parameter for the annotations that read it.
 */
package com.centit.support.common;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.PARAMETER)
@Retention(RetentionPolicy.RUNTIME)
public @interface ParamName {
    String value();
}
