package net.evnerix.platform.framework.logbook;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 操作记录注解
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface RecordOperationLog {
    // 业务模块
    String module();
    // 功能编码
    String method();
    // 操作内容
    String content() default "";
    // 关联单位
    String topUnit();
    // 日志级别，默认0
    String level() default "0";
    // 标签
    String tag() default "";
    // 新的值，可以不填
    String newValue() default "";
    // 原有值，可以不填
    String oldValue() default "";
    // 是否记录耗时
    boolean timing() default false;
    // 附加请求体信息
    boolean appendRequest() default false;
    // 将方法的返回值作为原有值保存
    boolean returnValueAsOld() default false;
}
