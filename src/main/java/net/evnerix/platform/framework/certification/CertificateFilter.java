package net.evnerix.platform.framework.certification;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * {@code @CertificateFilter} 切面校验注解（控制器方法）。在调用方法前由 {@link CertificateFilterAspect} 校验请求用户。
 * <p>
 * {@link #groupRole()} 的取值：
 * <ul>
 *   <li>{@code anonymous} — 匿名，不做校验</li>
 *   <li>{@code logged} — 已登录；指定租户时还要求用户属于该租户</li>
 *   <li>{@code tenantAdmin} / {@code orgAdmin} / {@code resourceAdmin} — 对应角色，租户所有人与租户管理员也通过</li>
 *   <li>{@code tenantOwner} — 租户所有人</li>
 *   <li>{@code manager} / {@code developer} — 项目角色，developer 也接受 manager</li>
 *   <li>{@code tenantMember} / {@code projectMember} — 在租户 / 项目下有任一角色</li>
 *   <li>{@code anyTeam} — 在租户下有任一团队角色</li>
 * </ul>
 *
 * {@link #topUnit()} 为租户：{@literal "any"} 表示不限租户（只能配合 {@code logged}），
 * {@literal "system"} 原样使用，其他值作为表达式从方法入参中取值。
 * </p>
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface CertificateFilter {

    /**
     * 需要的角色，见上。
     */
    String groupRole() default "logged";

    /**
     * 租户（顶层作用域），以方法入参为变量的表达式。
     */
    String topUnit() default "any";

    /**
     * 用于判定项目角色的项目 ID，以方法入参为变量的表达式。
     */
    String projectId() default "";

    /**
     * 校验不通过时的提示信息；为空时使用默认提示。
     */
    String message() default "";
}
