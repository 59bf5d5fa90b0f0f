/*
 * Stand-in for com.centit.search.annotation.ESType (outside library, not served by any registry):
 * names the search index of a document class.
 */
package com.centit.search.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface ESType {
    String indexName();

    int shards() default 1;
}
