/*
 * Stand-in for com.centit.support.database.orm.ValueGenerator (outside library, not served by any
 * registry): marks a po field whose value the DAO generates.
 */
package com.centit.support.database.orm;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.FIELD})
@Retention(RetentionPolicy.RUNTIME)
public @interface ValueGenerator {
    GeneratorType strategy() default GeneratorType.UUID22;

    GeneratorTime occasion() default GeneratorTime.NEW;

    String value() default "";
}
