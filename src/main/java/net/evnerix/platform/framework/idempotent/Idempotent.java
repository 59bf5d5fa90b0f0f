package net.evnerix.platform.framework.idempotent;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 幂等注解
 * 标注在Controller方法上，对相同参数的请求进行幂等控制
 *
 * @neurocoder-meta
 * summary: 幂等注解
 * keywords: [idempotent, api, idempotence, annotation]
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface Idempotent {

    /**
     * 锁定时长（秒），默认5秒
     */
    int expireSeconds() default 5;

    /**
     * 重复请求时的提示信息
     */
    String message() default "";
}
