/*
 * Spring condition that enables the guarded beans or configuration only when auth.m2m.enabled
 * resolves to true.
 */
package net.evnerix.platform.config;

import org.springframework.context.annotation.Condition;
import org.springframework.context.annotation.ConditionContext;
import org.springframework.core.type.AnnotatedTypeMetadata;

/**
 * 当 {@code auth.m2m.enabled=true} 时加载 M2M（机器对机器）相关组件。
 * <p>
 * 配置示例：{@code auth.m2m.enabled=true}
 */
public class OnM2mEnabledCondition implements Condition {

    @Override
    public boolean matches(ConditionContext context, AnnotatedTypeMetadata metadata) {
        if (context == null || context.getEnvironment() == null) {
            return false;
        }
        // The false default means an absent property keeps the M2M components off, and the default
        // also avoids unboxing null.
        return context.getEnvironment().getProperty("auth.m2m.enabled", Boolean.class, false);
    }
}
