/*
 * Before any controller method annotated with CertificateFilter runs, checks that the current
 * request has a logged-in session user holding the role the annotation asks for, and throws
 * ObjectException to stop the call otherwise. doBefore resolves the tenant from the annotation,
 * which is either one of the literals any and system or an expression over the method's arguments
 * that attainCallArgs evaluates. It then asks SecurityMetadata for the user's role in that tenant
 * or project. Checks run in a fixed order: anonymous, request present, user logged in, tenant
 * resolved, role matched.
 */
package net.evnerix.platform.framework.certification;

import com.centit.support.algorithm.CollectionsOpt;
import com.centit.support.algorithm.ReflectionOpt;
import com.centit.support.algorithm.StringBaseOpt;
import com.centit.support.common.ObjectException;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Map;

import net.evnerix.platform.framework.common.I18nSupport;
import net.evnerix.platform.framework.session.SessionDataUtils;
import net.evnerix.platform.system.po.UserInfo;

import org.apache.commons.lang3.StringUtils;
import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Before;
import org.aspectj.lang.annotation.Pointcut;
import org.aspectj.lang.reflect.MethodSignature;
import org.springframework.stereotype.Component;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * 注解登录校验功能
 * 多租户场景：topUnit 为租户编码
 */
@Aspect
@Component
public class CertificateFilterAspect {

    //制定注解的切面点
    @Pointcut("@annotation(net.evnerix.platform.framework.certification.CertificateFilter)")
    public void certFilter() {
    }


    /**
     * Prefers the annotation's own message; otherwise builds a default that names the tenant and
     * the required groupRole.
     */
    private String makeMessage(String topUnit, CertificateFilter filterInfo) {
        if (StringUtils.isNotBlank(filterInfo.message())) {
            return filterInfo.message();
        }

        return "用户在租户：" + topUnit + "下，用户没有" + filterInfo.groupRole() + "权限！ ";
    }

    /**
     * 在方法调用前校验当前用户的登录状态与角色
     */
    @Before("certFilter() && @annotation(filterInfo)")
    public void doBefore(JoinPoint joinPoint, CertificateFilter filterInfo) {

        // Anonymous returns before the request is looked up, so such methods also run where no
        // servlet request is bound.
        if ("anonymous".equals(filterInfo.groupRole())) {
            return;
        }


        //获取请求 request 对象，不存在则抛出异常
        ServletRequestAttributes servletRequestAttributes = (ServletRequestAttributes) RequestContextHolder.getRequestAttributes();
        // No request attributes means the call is not inside a web request, and it is refused like
        // an unauthenticated user.
        if (servletRequestAttributes == null) { //为空，说明没有请求
            throw new ObjectException(302,
                I18nSupport.getMessage("error.302.user_not_login"));
        }
        HttpServletRequest request = servletRequestAttributes.getRequest();

        UserInfo userInfo = SessionDataUtils.getSessionUser(request);
        if (userInfo == null) { //未登录
            throw new ObjectException(302,
                I18nSupport.getMessage("error.302.user_not_login"));
        }

        String topUnit = filterInfo.topUnit();
        // Without a tenant only logged can be checked; any other role paired with any is treated
        // as an annotation configuration error (613), not as an access denial.
        if ("any".equals(topUnit)) { // 不需要租户限制
            if ("logged".equals(filterInfo.groupRole())) {
                return;
            }

            // @CertificateFilter 注解配置错误，topunit = any，但是 groupRole 却不是 logged
            throw new ObjectException(613,
                I18nSupport.getMessage("error.613.annotation_config_error"));
        }
        else if(!"system".equals(topUnit)){ // 租户限制
            // Any value other than any and system is an expression, evaluated against this call's
            // arguments to get the tenant code.
            topUnit = attainCallArgs(joinPoint, topUnit);
        }


        // 租户编码不能为空
        if (StringUtils.isBlank(topUnit)) {
            // Covers both a blank literal and an expression that resolved to null or empty.
            throw new ObjectException(611,
                I18nSupport.getMessage("error.611.topunit_missing_in_call", joinPoint.getSignature()));
        }

        if ("logged".equals(filterInfo.groupRole())) {
            if (SecurityMetadata.isTenantUser(topUnit, userInfo.getUserCode()))
                return;

            // user unit not contain topunit  / 用户不隶属指定租户
            throw new ObjectException(403,
                I18nSupport.getMessage("error.403.user_not_in_tenant", topUnit));
        }

        switch (filterInfo.groupRole()) {
            case "orgAdmin":
            case "resourceAdmin":
            case "tenantAdmin": {
                // Tenant-level roles are looked up with the tenant itself as scope. Example:
                // groupRole orgAdmin passes a user whose role is orgAdmin, tenantOwner or
                // tenantAdmin, but not one whose role is resourceAdmin.
                String auth_group_role = SecurityMetadata.getUserGroupRoleCode(topUnit, userInfo.getUserCode(), topUnit);
                if (filterInfo.groupRole().equals(auth_group_role)
                    || "tenantOwner".equals(auth_group_role) // 租户所有人
                    || "tenantAdmin".equals(auth_group_role)) // 租户管理员
                    return;
                break;
            }
            case "tenantOwner": {
                // 仅租户所有人通过
                String auth_group_role = SecurityMetadata.getUserGroupRoleCode(topUnit, userInfo.getUserCode(), topUnit);
                if (filterInfo.groupRole().equals(auth_group_role)) {
                    return;
                }
                break;
            }
            // Project roles look up the role with the projectId expression as scope, evaluated
            // against the arguments, instead of the tenant.
            case "manager": {
                // 项目管理员
                String auth_group_role = SecurityMetadata.getUserGroupRoleCode(topUnit, userInfo.getUserCode(),
                    attainCallArgs(joinPoint, filterInfo.projectId()));
                if (filterInfo.groupRole().equals(auth_group_role)) {
                    return;
                }
                break;
            }
            case "developer": {
                // 项目开发者，项目管理员也可通过
                String auth_group_role = SecurityMetadata.getUserGroupRoleCode(topUnit, userInfo.getUserCode(),
                    attainCallArgs(joinPoint, filterInfo.projectId()));
                if ("manager".equals(auth_group_role) || "developer".equals(auth_group_role)) {
                    return;
                }
                break;
            }
            case "tenantMember": {
                // 在租户下有任一角色
                String auth_group_role = SecurityMetadata.getUserGroupRoleCode(topUnit, userInfo.getUserCode(), topUnit);
                if (StringUtils.isNotBlank(auth_group_role)) {
                    return;
                }
                break;
            }
            case "projectMember": {
                // 在项目下有任一角色
                String auth_group_role = SecurityMetadata.getUserGroupRoleCode(topUnit, userInfo.getUserCode(),
                    attainCallArgs(joinPoint, filterInfo.projectId()));
                if (StringUtils.isNotBlank(auth_group_role)) {
                    return;
                }
                break;
            }
            case "anyTeam": {
                // Passes when the user has at least one group role in the tenant's power info; a
                // null info or an empty role list falls through to the denial.
                UserPowerInfo userPowerInfo = SecurityMetadata.getUserPowerInfo(topUnit, userInfo.getUserCode());
                if (userPowerInfo != null && userPowerInfo.getUserGroupRoles() != null
                    && !userPowerInfo.getUserGroupRoles().isEmpty()) {
                    return;
                }
                break;
            }
            // An unrecognised groupRole matches no case, so it always ends in the 403 below.
            default:
                break;
        }

        // 用户在该租户下没有所需角色
        throw new ObjectException(403, makeMessage(topUnit, filterInfo));

    }

    /**
     * Builds a map from parameter names to this call's argument values and evaluates the
     * expression against it, returning the result as a string; despite its parameter name, it is
     * also used for tenant expressions.
     */
    private static String attainCallArgs(JoinPoint joinPoint, String projectId) {
        //获取传入目标方法的参数
        Object[] args = joinPoint.getArgs();
        String[] params = ((MethodSignature) joinPoint.getSignature()).getParameterNames();

        Map<String, Object> paramValues = CollectionsOpt.createHashMap(params, args);

        return StringBaseOpt.castObjectToString(ReflectionOpt.attainExpressionValue(paramValues, projectId));
    }
}
