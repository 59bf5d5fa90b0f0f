/*
 * Marks a controller method, or a whole class, whose return value
 * WrapUpResponseBodyReturnValueHandler writes out itself.
 */
package net.evnerix.platform.framework.controller;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 标注在 Controller 的方法上，返回值由 WrapUpResponseBodyReturnValueHandler 封装为 ResponseData 写出
 */
@Target({ElementType.METHOD, ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface WrapUpResponseBody {
    // When both the method and its class carry the annotation, the handler reads the method's
    // value.
    WrapUpContentType contentType() default WrapUpContentType.JSON;
}
