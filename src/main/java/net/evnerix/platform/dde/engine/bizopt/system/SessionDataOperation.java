/*
 * Runs one of four session actions inside a business-operation flow, chosen by the node's optType
 * parameter, which defaults to sessionData. runOpt gets the current servlet request from Spring's
 * thread-bound request context. It refuses every action except sessionData when no request is
 * bound, then dispatches to a private handler. Logout clears the request's session data,
 * kickOthers ends the current user's other sessions through the session manager, login looks up a
 * user and completes a login on the request, and sessionData writes a user object built from JSON
 * into the session. Successful handlers return a success payload of 1, or 0 from logout when there
 * is no request.
 */
package net.evnerix.platform.dde.engine.bizopt.system;

import com.alibaba.fastjson2.JSONObject;

import jakarta.servlet.http.HttpServletRequest;

import net.evnerix.platform.dde.engine.BizOperation;
import net.evnerix.platform.dde.model.BizModel;
import net.evnerix.platform.dde.model.DataOptContext;
import net.evnerix.platform.dde.model.OptNode;
import net.evnerix.platform.dde.utils.BizModelJSONTransform;
import net.evnerix.platform.dde.utils.BizOptUtil;
import net.evnerix.platform.dde.utils.OptNodeParamUtil;
import net.evnerix.platform.framework.common.ResponseData;
import net.evnerix.platform.framework.session.SessionDataManager;
import net.evnerix.platform.framework.session.SessionDataUtils;
import net.evnerix.platform.system.dao.LoginInfoDao;
import net.evnerix.platform.system.dto.LoginContext;
import net.evnerix.platform.system.po.UserInfo;
import net.evnerix.platform.system.service.UserAuthManager;
import net.evnerix.platform.system.service.UserInfoManager;
import net.evnerix.platform.system.utils.LoginSessionHelper;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;
import org.springframework.stereotype.Service;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * 会话操作实现
 *
 * 处理用户会话相关操作
 */
@Service("sessionDataOperation")
public class SessionDataOperation implements BizOperation {
    private static final Logger logger = LoggerFactory.getLogger(SessionDataOperation.class);


    @Autowired
    private LoginInfoDao loginInfoDao;

    @Autowired
    private UserInfoManager userInfoManager;
    @Autowired
    private UserAuthManager userAuthManager;
    @Autowired
    private SessionDataManager sessionDataManager;

    @Autowired
    private MessageSource messageSource;

    @Override
    public ResponseData runOpt(BizModel bizModel, OptNode bizOptNode, DataOptContext dataOptContext) throws Exception {
        BizModelJSONTransform varTrans = new BizModelJSONTransform(bizModel);

        // 获取操作类型
        String sessionDataType = OptNodeParamUtil.getStringParam(bizOptNode, varTrans, "optType", "sessionData");

        // 获取请求对象
        HttpServletRequest request = getCurrentRequest();
        // Only sessionData can run without an HTTP request, because it simply skips storing when
        // none is bound; logout, kickOthers, login and unknown types all stop here with a 604
        // error when called outside a web request, for example from a background thread.
        if (request == null && !sessionDataType.equals("sessionData")) {
            logger.warn("Cannot perform session operation without HTTP request");
            return ResponseData.makeErrorMessage(604,
                    messageSource.getMessage("dde.604.data_source_not_found2",
                            new Object[]{"HTTP request"}, dataOptContext.getLocale()));
        }

        // 根据会话相关操作处理
        ResponseData result;
        // Matching is by exact, case-sensitive string, so a value such as "Logout" reaches the
        // default branch and is logged and answered with a 701 error.
        switch (sessionDataType) {
            case "logout":
                result = handleLogout(request, dataOptContext);
                break;

            case "kickOthers":
                result = handleKickOthers(dataOptContext);
                break;

            case "login":
                result = handleLogin(bizOptNode, varTrans, request, dataOptContext);
                break;

            case "sessionData":
                result = handleSessionData(bizModel, bizOptNode, varTrans, request, dataOptContext);
                break;

            default:
                logger.error("Unknown operation type: {}", sessionDataType);
                result = ResponseData.makeErrorMessage(701,
                        messageSource.getMessage("error.703.invalid_operation_type",
                                new Object[]{sessionDataType}, dataOptContext.getLocale()));
        }

        return result;
    }

    /**
     * 处理注销操作
     */
    private ResponseData handleLogout(HttpServletRequest request, DataOptContext dataOptContext) {
        // With no request there is no session to clear, so the result is 0 rather than 1, letting
        // callers tell that nothing was done.
        if (request == null) {
            return BizOptUtil.createResponseSuccessData(0);
        }

        // 使用SessionDataUtils清除会话信息
        SessionDataUtils.clearSessionData(request);
        logger.debug("User logged out successfully");
        return BizOptUtil.createResponseSuccessData(1);
    }

    /**
     * 处理踢出其他会话操作
     */
    private ResponseData handleKickOthers(DataOptContext dataOptContext) {

        // Both the current session id and the user code come from the operation context, not from
        // the HTTP request.
        String sessionId = dataOptContext.getSessionId();
        String userCode = dataOptContext.getCurrentUser().getUserCode();
        sessionDataManager.kickOtherSessionByName(userCode, sessionId);
        logger.debug("Kicked other sessions for user: {}", userCode);
        return BizOptUtil.createResponseSuccessData(1);
    }

    /**
     * 处理登录操作
     */
    private ResponseData handleLogin(OptNode bizOptNode, BizModelJSONTransform varTrans,
                                     HttpServletRequest request, DataOptContext dataOptContext) {
        // userId is read with no default, so a missing or blank value returns a 701 error naming
        // userId before any lookup is made.
        String userId = OptNodeParamUtil.getStringParam(bizOptNode, varTrans, "userId", null);

        if (StringUtils.isBlank(userId)) {
            return ResponseData.makeErrorMessage(701,
                    messageSource.getMessage("error.701.field_is_blank", new Object[]{"userId"}, dataOptContext.getLocale()));
        }


        // 从UserInfoManager获取用户信息
        UserInfo userInfo = userInfoManager.getUserByCode(userId);
        // The id is first treated as a user code; only when that finds nothing is it passed to the
        // auth manager's login-user lookup, and a 604 error naming the id follows if both return
        // null.
        if(userInfo == null){
            // 从UserAuthManager获取用户信息
            userInfo = userAuthManager.fetchLoginUser(userId);
        }
        if (userInfo == null) {
            return ResponseData.makeErrorMessage(604,
                    messageSource.getMessage("dde.604.data_source_not_found2",
                            new Object[]{userId}, dataOptContext.getLocale()));
        }

        // The login context marks this as a non-automatic API login with a fixed source, method
        // code "T" and auth level 1, scoped to the context's top unit and the calling API's
        // application id; the session is set up only when a request is present.
        if (request != null) {
            // 构建登录上下文
            LoginContext ctx = LoginContext.builder()
                    .loginSource("API_COM")
                    .autoLogin(false)
                    .topUnit(dataOptContext.fetchTopUnit())
                    .applicationId(dataOptContext.getOptApiInfo().getApplicationId())
                    .methodCode("T")
                    .authLevel(1)
                    .build();

            // 使用统一的登录工具设置Session
            LoginSessionHelper.completeLogin(request, userInfo, ctx, sessionDataManager, loginInfoDao);
        }

        logger.debug("User logged in: {}", userInfo.getUserCode());
        return BizOptUtil.createResponseSuccessData(1);
    }

    /**
     * 处理设置会话数据操作
     */
    private ResponseData handleSessionData(BizModel bizModel, OptNode bizOptNode, BizModelJSONTransform varTrans,
                                           HttpServletRequest request, DataOptContext dataOptContext) {

        // The sessionData JSON object is required; a null result from the parameter lookup gives a
        // 701 error naming sessionData.
        JSONObject sessionJson = OptNodeParamUtil.getJsonObjectParam(bizOptNode, varTrans, "sessionData");
        if (sessionJson == null) {
            return ResponseData.makeErrorMessage(701,
                    messageSource.getMessage("error.701.field_is_blank", new Object[]{"sessionData"}, dataOptContext.getLocale()));
        }

        // fastjson2 maps the JSON properties onto UserInfo by name; the object is built even when
        // there is no request to store it in, and success is returned either way.
        UserInfo userInfo = sessionJson.toJavaObject(UserInfo.class);
        if(request != null){
            // 使用SessionDataUtils设置用户信息
            SessionDataUtils.setSessionUser(request, userInfo);
        }
        return BizOptUtil.createResponseSuccessData(1);
    }

    /**
     * 获取当前HTTP请求对象
     */
    private HttpServletRequest getCurrentRequest() {
        try {
            // RequestContextHolder returns null when the thread has no bound request, and an
            // IllegalStateException from the lookup is also turned into null; runOpt uses that
            // null to refuse request-bound actions. The cast assumes servlet-based request
            // attributes.
            ServletRequestAttributes attributes = (ServletRequestAttributes) RequestContextHolder.getRequestAttributes();
            return attributes != null ? attributes.getRequest() : null;
        } catch (IllegalStateException e) {
            return null;
        }
    }
}
