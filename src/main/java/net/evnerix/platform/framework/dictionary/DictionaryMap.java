package net.evnerix.platform.framework.dictionary;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 字段元数据定义，用于自定义模型/实体的序列化反序列化
 *
 */
@Target({ElementType.FIELD, ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
public @interface DictionaryMap {
    // 字段的静态数据字典(显示)
    public String[] value() default {};

    // 字段动态数据字典
    public String[] fieldName() default {};

    // 取值方式 false直接取值, true: 调用表达式表达式方法获取字段值
    public boolean isExpression() default false;
}
