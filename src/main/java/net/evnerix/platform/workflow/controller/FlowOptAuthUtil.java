/*
 * Static helpers that load an application, module, flow definition or flow instance, throw
 * ObjectException when an id is blank or nothing is found, and then check the session user's
 * rights against the owning tenant and application. Every check goes through one private method,
 * which picks an admin-or-developer test or a plain tenant-membership test from the requireAdmin
 * flag. The assertAndLog variants first run the matching check and only then write an operation
 * log entry, so a failed check throws before anything is logged. Node-based lookups resolve the
 * node's flow instance id and then follow the flow-instance path.
 */
package net.evnerix.platform.workflow.controller;

import com.centit.support.common.ObjectException;

import jakarta.servlet.http.HttpServletRequest;

import net.evnerix.platform.application.po.ApplicationInfo;
import net.evnerix.platform.application.po.ModuleInfo;
import net.evnerix.platform.application.service.ApplicationManager;
import net.evnerix.platform.application.service.ModuleManager;
import net.evnerix.platform.framework.certification.SecurityMetadata;
import net.evnerix.platform.framework.common.I18nSupport;
import net.evnerix.platform.framework.common.WebOptUtils;
import net.evnerix.platform.framework.logbook.OperationLog;
import net.evnerix.platform.framework.logbook.OperationLogCenter;
import net.evnerix.platform.framework.session.SessionDataUtils;
import net.evnerix.platform.system.po.UserInfo;
import net.evnerix.platform.workflow.po.FlowInfo;
import net.evnerix.platform.workflow.po.FlowInstance;
import net.evnerix.platform.workflow.po.NodeInstance;
import net.evnerix.platform.workflow.service.FlowDefine;
import net.evnerix.platform.workflow.service.FlowEngine;

import org.apache.commons.lang3.StringUtils;

/**
 * 流程设计和流程实例相关的鉴权工具方法.
 *
 * <p>提供各方法的包装方法用于鉴权后记录操作日志.</p>
 */
public abstract class FlowOptAuthUtil {

    /**
     * Together with the abstract modifier, the only constructor being private keeps the class from
     * being instantiated or extended by other classes, so all use is through the static methods.
     */
    private FlowOptAuthUtil() {}

    /**
     * 根据参数进行权限校验.
     *
     * @param topUnit         租户编号
     * @param applicationId   应用编号
     * @param request         服务请求
     * @param requireAdmin    是否需要管理员权限
     */
    private static void assertPermission(final String topUnit, final String applicationId,
            final HttpServletRequest request, final boolean requireAdmin) {
        // The user is resolved from the request's session, and only its user code is passed on to
        // either check below.
        UserInfo currentUser = SessionDataUtils.assertGetSessionUser(request);

        // With requireAdmin the user must be an admin or developer of this specific application
        // within the tenant; otherwise only tenant membership is tested and applicationId plays no
        // part.
        if (requireAdmin) {
            SecurityMetadata.assertAdminOrDeveloper(topUnit, applicationId, currentUser.getUserCode());
        } else {
            SecurityMetadata.assertTenantUser(topUnit, currentUser.getUserCode());
        }
    }

    /**
     * 根据应用编号获取应用对象, 并校验权限.
     *
     * <p>如果应用编号为空, 则抛出 ObjectException(611); 如果应用不存在, 则抛出 ObjectException(604)
     *
     * @param applicationManager 应用管理服务
     * @param applicationId      应用ID
     * @param request            服务请求
     * @param requireAdmin       是否需要管理员权限
     *
     * @return 经过鉴权的应用对象
     */
    public static ApplicationInfo assertApplication(final ApplicationManager applicationManager,
            final String applicationId, final HttpServletRequest request, final boolean requireAdmin) {
        // isBlank treats null, empty and whitespace-only ids alike, so an id of "  " fails here
        // with 611 before any lookup is made.
        if (StringUtils.isBlank(applicationId)) {
            throw new ObjectException(611,
                    I18nSupport.getMessage("error.611.application_id_blank"));
        }

        // 获取应用实例
        ApplicationInfo applicationInfo = applicationManager.getApplicationInfoById(applicationId);

        // 检查是否存在应用
        if (applicationInfo == null) {
            throw new ObjectException(604,
                    I18nSupport.getMessage("error.604.application_not_found"));
        }

        // 验证权限
        assertPermission(applicationInfo.getTopUnit(), applicationInfo.getApplicationId(), request, requireAdmin);

        // 返回获取到的应用信息
        return applicationInfo;
    }

    /**
     * 根据模块编号获取模块对象, 并根据所属应用校验权限.
     *
     * @param moduleManager      模块管理服务
     * @param applicationManager 应用管理服务
     * @param moduleId           模块ID
     * @param request            服务请求
     * @param requireAdmin       是否需要管理员权限
     *
     * @return 经过鉴权的模块对象
     */
    public static ModuleInfo assertModule(final ModuleManager moduleManager,
            final ApplicationManager applicationManager,
            final String moduleId, final HttpServletRequest request, final boolean requireAdmin) {

        // Unlike assertApplication, there is no blank check first; a null or blank moduleId goes
        // straight to the lookup and fails with 604 only if that lookup returns null.
        ModuleInfo moduleInfo = moduleManager.getModuleById(moduleId);
        if (moduleInfo == null) {
            throw new ObjectException(604,
                    I18nSupport.getMessage("error.604.module_not_found"));
        }

        // Rights depend on the owning application's tenant, so a module whose application cannot
        // be loaded is reported as a missing application, also with 604.
        ApplicationInfo applicationInfo = applicationManager.getApplicationInfoById(moduleInfo.getApplicationId());
        if (applicationInfo == null) {
            throw new ObjectException(604,
                    I18nSupport.getMessage("error.604.application_not_found"));
        }

        // The application id passed to the check is the module's own field, while the tenant comes
        // from the loaded application record.
        assertPermission(applicationInfo.getTopUnit(), moduleInfo.getApplicationId(), request, requireAdmin);
        // This runs only after the check has passed and copies the loaded application's id into
        // the returned module when its own field is blank, so callers get the field filled in.
        if (StringUtils.isBlank(moduleInfo.getApplicationId())) {
            moduleInfo.setApplicationId(applicationInfo.getApplicationId());
        }
        return moduleInfo;
    }

    /**
     * 获取流程设计对象, 并且鉴权.
     *
     * <p>如果流程不存在则抛出 ObjectException(604)</p>
     *
     * @param flowDefine      流程设计服务
     * @param flowCode        流程编号
     * @param request         服务请求
     * @param requireAdmin    是否需要管理员权限
     * @param notFoundMessage 当流程设计不存在时的提示消息, 为空则使用默认消息.
     *
     * @return 版本0的流程设计, 不存在时为最后一个版本的流程设计
     */
    public static FlowInfo assertFlow(final FlowDefine flowDefine, final String flowCode,
            final HttpServletRequest request, final boolean requireAdmin, final String notFoundMessage) {
        // Version 0 is tried first, and only when it is absent does the lookup fall back to
        // whatever getLastVersionFlowInfo returns for the same code.
        FlowInfo flowInfo = flowDefine.getFlowInfo(flowCode, 0);
        if (flowInfo == null) {
            // 版本0不存在时, 根据流程编号获取最后一个版本
            flowInfo = flowDefine.getLastVersionFlowInfo(flowCode);
        }

        // 如果流程不存在, 则抛出异常
        if (flowInfo == null) {
            // defaultIfBlank keeps the caller's message unless it is null, empty or whitespace, in
            // which case the localized default is used; the default is looked up either way
            // because it is evaluated as an argument.
            throw new ObjectException(604,
                    StringUtils.defaultIfBlank(notFoundMessage,
                            I18nSupport.getMessage("error.604.flow_not_found")));
        }

        // The lookup comes before the check, so a missing flow reports 604 before any permission
        // test runs, and the owner used is that of the version actually found.
        assertPermission(flowInfo.getTopUnit(), flowInfo.getApplicationId(), request, requireAdmin);

        // 返回流程设计
        return flowInfo;
    }

    /**
     * 获取流程实例对象, 并且进行鉴权.
     *
     * <p>如果流程实例不存在则抛出 ObjectException(604)</p>
     *
     * @param flowEngine   流程引擎
     * @param flowInstId   流程实例编号
     * @param request      服务请求
     * @param requireAdmin 是否需要管理员权限
     *
     * @return 流程实例
     */
    public static FlowInstance assertFlowInstance(final FlowEngine flowEngine, final String flowInstId,
            final HttpServletRequest request, final boolean requireAdmin) {
        // The tenant and application for the check come from the instance record itself, not from
        // its flow definition.
        FlowInstance flowInst = flowEngine.getFlowInstById(flowInstId);
        if (flowInst == null) {
            throw new ObjectException(604,
                    I18nSupport.getMessage("error.604.flow_instance_not_found"));
        }

        // 校验权限
        assertPermission(flowInst.getTopUnit(), flowInst.getApplicationId(), request, requireAdmin);

        return flowInst;
    }

    /**
     * 根据节点编号获取流程实例对象, 并且进行鉴权.
     *
     * <p>如果节点实例或流程实例不存在则抛出 ObjectException(604)</p>
     *
     * @param flowEngine   流程引擎
     * @param nodeInstId   节点实例编号
     * @param request      服务请求
     * @param requireAdmin 是否需要管理员权限
     *
     * @return 流程实例
     */
    public static FlowInstance assertFlowInstanceByNode(final FlowEngine flowEngine, final String nodeInstId,
            final HttpServletRequest request, final boolean requireAdmin) {
        // Only the node's flowInstId is used afterwards; rights are decided by the instance the
        // node belongs to, not by the node.
        NodeInstance nodeInst = flowEngine.getNodeInstById(nodeInstId);
        if (nodeInst == null) {
            throw new ObjectException(604,
                    I18nSupport.getMessage("error.604.node_instance_not_found"));
        }

        // A node whose instance cannot be loaded also ends in 604, but with the flow-instance
        // message rather than the node message.
        return assertFlowInstance(flowEngine, nodeInst.getFlowInstId(), request, requireAdmin);
    }

    /**
     * 获取应用并鉴权, 记录操作日志.
     *
     * @param applicationManager 应用管理服务
     * @param applicationId      应用ID
     * @param request            服务请求
     * @param requireAdmin       是否需要管理员权限
     * @param logModule          操作日志模块
     * @param logMethod          操作日志方法
     * @param logContent         操作日志内容
     */
    public static void assertAndLogApplication(final ApplicationManager applicationManager,
            final String applicationId, final HttpServletRequest request, final boolean requireAdmin,
            final String logModule, final String logMethod, final String logContent) {
        // Any exception from the check propagates before the log call, so only requests that pass
        // the check produce a log entry.
        ApplicationInfo applicationInfo = assertApplication(
                applicationManager,
                applicationId,
                request,
                requireAdmin);

        // The user code is read from the session again instead of reusing the user resolved during
        // the check, and the tenant is taken from the loaded application.
        OperationLogCenter.log(OperationLog.create().module(logModule).method(logMethod)
                        .user(SessionDataUtils.getSessionUserCode(request))
                        .topUnit(applicationInfo.getTopUnit())
                        .loginIp(WebOptUtils.getRequestAddr(request))
                        .content(logContent));
    }

    /**
     * 获取模块并鉴权, 记录操作日志.
     */
    public static void assertAndLogModule(final ModuleManager moduleManager,
            final ApplicationManager applicationManager,
            final String moduleId, final HttpServletRequest request, final boolean requireAdmin,
            final String logModule, final String logMethod, final String logContent) {
        ModuleInfo moduleInfo = assertModule(
                moduleManager,
                applicationManager,
                moduleId,
                request,
                requireAdmin);

        // assertModule already loaded this application but does not return it, so it is fetched a
        // second time just to get the tenant for the log.
        ApplicationInfo appInfo = applicationManager.getApplicationInfoById(moduleInfo.getApplicationId());
        // A null result here is tolerated and logs a null tenant instead of throwing, unlike the
        // same lookup inside assertModule.
        String topUnit = appInfo != null ? appInfo.getTopUnit() : null;

        OperationLogCenter.log(OperationLog.create().module(logModule).method(logMethod)
                        .user(SessionDataUtils.getSessionUserCode(request))
                        .topUnit(topUnit)
                        .loginIp(WebOptUtils.getRequestAddr(request))
                        .content(logContent));
    }

    /**
     * 获取流程设计并鉴权, 记录操作日志.
     */
    public static FlowInfo assertAndLogFlow(final FlowDefine flowDefine, final String flowCode,
            final HttpServletRequest request, final boolean requireAdmin,
            final String notFoundMessage, final String logModule, final String logMethod,
            final String logContent) {
        // The order is the same as in the other wrappers: lookup and check first, then the log,
        // then the checked flow is returned so the caller does not need to load it again.
        FlowInfo flowInfo = assertFlow(
                flowDefine,
                flowCode,
                request,
                requireAdmin,
                notFoundMessage);

        // The tenant logged is that of the version that was resolved, whether version 0 or the
        // fallback.
        OperationLogCenter.log(OperationLog.create().module(logModule).method(logMethod)
                        .user(SessionDataUtils.getSessionUserCode(request))
                        .topUnit(flowInfo.getTopUnit())
                        .loginIp(WebOptUtils.getRequestAddr(request))
                        .content(logContent));

        return flowInfo;
    }

    /**
     * 获取流程实例并鉴权, 记录操作日志.
     */
    public static FlowInstance assertAndLogFlowInstance(final FlowEngine flowEngine, final String flowInstId,
            final HttpServletRequest request, final boolean requireAdmin,
            final String logModule, final String logMethod, final String logContent) {
        FlowInstance flowInst = assertFlowInstance(
                flowEngine,
                flowInstId,
                request,
                requireAdmin);

        // The tenant comes from the instance, the same value the permission check used.
        OperationLogCenter.log(OperationLog.create().module(logModule).method(logMethod)
                        .user(SessionDataUtils.getSessionUserCode(request))
                        .topUnit(flowInst.getTopUnit())
                        .loginIp(WebOptUtils.getRequestAddr(request))
                        .content(logContent));

        return flowInst;
    }

    /**
     * 根据节点实例获取流程实例并鉴权, 记录操作日志.
     */
    public static FlowInstance assertAndLogFlowInstanceByNode(final FlowEngine flowEngine, final String nodeInstId,
            final HttpServletRequest request, final boolean requireAdmin,
            final String logModule, final String logMethod, final String logContent) {
        // The node is looked up here rather than through assertFlowInstanceByNode, because that
        // method does not log; the null test and its 604 message match it, so both node paths fail
        // the same way.
        NodeInstance nodeInst = flowEngine.getNodeInstById(nodeInstId);
        if (nodeInst == null) {
            throw new ObjectException(604,
                    I18nSupport.getMessage("error.604.node_instance_not_found"));
        }

        // Delegating to the logging variant gives one log entry per call, written with the
        // instance's tenant and nothing taken from the node.
        return assertAndLogFlowInstance(flowEngine, nodeInst.getFlowInstId(), request, requireAdmin,
            logModule, logMethod, logContent);
    }
}
