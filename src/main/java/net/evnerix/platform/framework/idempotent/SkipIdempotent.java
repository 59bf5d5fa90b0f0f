package net.evnerix.platform.framework.idempotent;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 跳过幂等检查注解
 * 标注在Controller方法上，跳过幂等检查
 *
 * @neurocoder-meta
 * summary: 跳过幂等检查注解
 * keywords: [idempotent, api, annotation, skip]
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface SkipIdempotent {
}
