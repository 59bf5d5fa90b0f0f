/*
 * Flow operation that builds one operation-log record from node parameters and the execution
 * context, then hands it to the static log center. Tag and content are required. Type, level and
 * method have defaults, and method falls back to the API id of the running operation. In compare
 * mode the old and new values are diffed into the record; otherwise each non-null value is
 * attached as given. It reports a success count of 1 after the hand-off.
 */
package net.evnerix.platform.dde.engine.bizopt.system;

import net.evnerix.platform.dde.engine.BizOperation;
import net.evnerix.platform.dde.engine.IOptApiInfo;
import net.evnerix.platform.dde.model.BizModel;
import net.evnerix.platform.dde.model.DataOptContext;
import net.evnerix.platform.dde.model.OptNode;
import net.evnerix.platform.dde.utils.BizModelJSONTransform;
import net.evnerix.platform.dde.utils.BizOptUtil;
import net.evnerix.platform.dde.utils.OptNodeParamUtil;
import net.evnerix.platform.framework.common.ResponseData;
import net.evnerix.platform.framework.logbook.OperationLog;
import net.evnerix.platform.framework.logbook.OperationLogCenter;
import net.evnerix.platform.system.po.UserInfo;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;
import org.springframework.stereotype.Service;

/**
 * 操作日志写入操作
 * 使用OperationLogCenter写入操作日志
 */
@Service("logWriteOperation")
public class LogWriteOperation implements BizOperation {
    private static final Logger logger = LoggerFactory.getLogger(LogWriteOperation.class);

    @Autowired
    private MessageSource messageSource;

    @Override
    public ResponseData runOpt(BizModel bizModel, OptNode bizOptNode, DataOptContext dataOptContext) throws Exception {
        BizModelJSONTransform modelTransform = new BizModelJSONTransform(bizModel);
        // Only the value compare changes the behaviour below; any other logType, including the
        // default normal, attaches the old and new values as given.
        String logType = OptNodeParamUtil.getStringParam(bizOptNode, modelTransform, "logType", "normal");
        // The level stays a string and is passed to the record unchanged, with a default of 0.
        String logLevel = OptNodeParamUtil.getStringParam(bizOptNode, modelTransform, "logLevel", "0");
        String optTag = OptNodeParamUtil.getStringParam(bizOptNode, modelTransform, "optTag", null);
        String optContent = OptNodeParamUtil.getStringParam(bizOptNode, modelTransform, "optContent", null);

        // Both fields are checked together, so the error names them jointly and the context is not
        // read before this returns.
        if (StringUtils.isBlank(optTag) || StringUtils.isBlank(optContent)) {
            return ResponseData.makeErrorMessage(701,
                    messageSource.getMessage("error.701.field_is_blank",
                        new Object[]{"optTag or optContent"}, dataOptContext.getLocale()));
        }

        IOptApiInfo optApiInfo = dataOptContext.getOptApiInfo();
        // The running API info supplies the default method here, and the application and module of
        // the record below.
        String optMethod = OptNodeParamUtil.getStringParam(bizOptNode, modelTransform, "optMethod", optApiInfo.getOptApiId());
        // These values are read raw, without conversion to string, so objects or collections from
        // the model reach the log unchanged.
        Object newValueObj = OptNodeParamUtil.getParam(bizOptNode, modelTransform, "newValue");
        Object oldValueObj = OptNodeParamUtil.getParam(bizOptNode, modelTransform, "oldValue");

        // The current user and login info are dereferenced directly while the record is built, so
        // this operation requires a context with a logged-in user.
        UserInfo userSession = dataOptContext.getCurrentUser();

        OperationLog optLog = OperationLog.create()
                .application(optApiInfo.getApplicationId())
                .level(logLevel)
                .module(optApiInfo.getModuleId())
                .topUnit(dataOptContext.fetchTopUnit())
                .unit(OptNodeParamUtil.getStringParam(bizOptNode, modelTransform, "unitCode", null))
                .user(userSession.getUserCode())
                .loginIp(dataOptContext.getCurrentLoginInfo().getLoginIp())
                .correlation(dataOptContext.getLogId())
                .tag(optTag)
                .method(optMethod)
                .content(optContent);

        if ("compare".equals(logType)) {
            // makeDifference receives both values, even when one of them is null.
            optLog.makeDifference(oldValueObj, newValueObj);
        } else {
            if (newValueObj != null) optLog.newObject(newValueObj);
            if (oldValueObj != null) optLog.oldObject(oldValueObj);
        }

        // The success count of 1 is returned only if this call completes without throwing.
        OperationLogCenter.log(optLog);
        logger.debug("Operation log written: tag={}, method={}, level={}", optTag, optMethod, logLevel);
        return BizOptUtil.createResponseSuccessData(1);
    }
}
