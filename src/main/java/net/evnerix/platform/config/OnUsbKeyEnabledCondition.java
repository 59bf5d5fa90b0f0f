/*
 * Spring condition that switches the guarded components on only when auth.usb-key.enabled resolves
 * to true.
 */
package net.evnerix.platform.config;

import org.springframework.context.annotation.Condition;
import org.springframework.context.annotation.ConditionContext;
import org.springframework.core.type.AnnotatedTypeMetadata;

/**
 * USB Key 门禁配置条件类
 * <p>
 * 判断 {@code auth.usb-key.enabled} 是否为 true。
 * <p>
 * 配置示例：{@code auth.usb-key.enabled=true}
 */
public class OnUsbKeyEnabledCondition implements Condition {

    @Override
    public boolean matches(ConditionContext context, AnnotatedTypeMetadata metadata) {
        // No environment means there is no property to read, so it counts as disabled.
        if (context.getEnvironment() == null) {
            return false;
        }
        // An absent property falls back to false, which keeps the feature off by default.
        return context.getEnvironment().getProperty("auth.usb-key.enabled", Boolean.class, false);
    }
}
