/*
 * Stand-in for com.centit.search.annotation.ESField (outside library, not served by any registry):
 * a document field in the search index; query = true makes it searched by the key words.
 */
package com.centit.search.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface ESField {
    String type() default "text";

    boolean query() default false;

    boolean highlight() default false;

    String analyzer() default "";
}
