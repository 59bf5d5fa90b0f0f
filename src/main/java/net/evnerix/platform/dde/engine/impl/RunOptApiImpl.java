/*
 * Runs configured data-operation APIs and records a call log for each run. callOptApi,
 * directCallApi and callApiFromAgent all funnel into innerRunApi, which builds a CallApiLog, hands
 * the API's step description to BizOptFlow, marks the log with success or error counts and saves
 * it when appropriate. callOptApi can put a Redis cache in front of the run for "G" tasks, keyed
 * by a hash of the call parameters with an expiry derived from the API's refresh settings. For
 * scheduled "T" tasks, a successful return also stores the last and next cron run times.
 */
package net.evnerix.platform.dde.engine.impl;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONObject;
import com.alibaba.fastjson2.JSONWriter;
import com.centit.support.algorithm.DatetimeOpt;
import com.centit.support.algorithm.StringBaseOpt;
import com.centit.support.algorithm.UuidOpt;
import com.centit.support.common.ObjectException;
import com.centit.support.security.Md5Encoder;

import java.time.Duration;
import java.util.Locale;
import java.util.Map;

import net.evnerix.platform.dde.dao.OptApiInfoDao;
import net.evnerix.platform.dde.engine.BizOptFlow;
import net.evnerix.platform.dde.engine.IOptApiInfo;
import net.evnerix.platform.dde.engine.RunOptApi;
import net.evnerix.platform.dde.model.DataOptContext;
import net.evnerix.platform.dde.model.DataOptResult;
import net.evnerix.platform.dde.po.CallApiLog;
import net.evnerix.platform.dde.po.CallApiLogDetail;
import net.evnerix.platform.dde.po.OptApiInfo;
import net.evnerix.platform.dde.service.TaskLogManager;
import net.evnerix.platform.framework.common.ResponseData;
import net.evnerix.platform.system.po.UserInfo;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Strings;
import org.quartz.CronExpression;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.MessageSource;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.stereotype.Service;

@Service("runOptApi")
public class RunOptApiImpl implements RunOptApi {
    /**
     * Supplies localized texts for error messages, log lines and the scheduled-task runner name.
     */
    @Autowired
    private MessageSource messageSource;

    /**
     * Result cache for buffered APIs; notNeedBuf treats a null template as caching switched off.
     */
    @Autowired
    @Qualifier("cacheRedisTemplate")
    private StringRedisTemplate cacheRedisTemplate;

    @Autowired
    private BizOptFlow bizOptFlow;
    @Autowired
    private OptApiInfoDao optApiInfoDao;
    @Autowired
    private TaskLogManager taskLogManager;
    private static final Logger logger = LoggerFactory.getLogger(RunOptApiImpl.class);

    /**
     * 任务调度命令，提交任务
     *
     * @param optApiInfo 任务信息表
     * @param optContext 执行上下文
     * @return 执行结果
     */
    private DataOptResult innerRunApi(IOptApiInfo optApiInfo, DataOptContext optContext) {
        // Stored before the run so flow steps can reach the API definition through the context
        // stack.
        optContext.setStackData("__api_info", optApiInfo);
        CallApiLog callApiLog = buildLogInfo(optContext, optApiInfo);
        optContext.setCallApiLog(callApiLog);

        try {
            // Both the module run and updateApiData sit inside the try, so a bad cron expression
            // is also logged and returned as a failure.
            DataOptResult runResult = runOptModule(optApiInfo, optContext);
            updateApiData(optApiInfo);
            if (runResult.hasErrors()) {
                callApiLog.setOtherMessage(runResult.makeErrorResponse().getMessage());
                callApiLog.setErrorPieces(1);
            } else {
                // Keeps any piece counts that the flow steps already wrote into the log, and only
                // falls back to one success when none were recorded.
                if (callApiLog.getSuccessPieces() < 1 && callApiLog.getErrorPieces() < 1) {
                    callApiLog.setSuccessPieces(1);
                }
                callApiLog.setOtherMessage("ok！");
            }
            callApiLog.setRunEndTime(DatetimeOpt.currentUtilDate());
            return runResult;
        } catch (Exception e) {
            dealException(callApiLog, optContext, e);
            // ObjectException keeps its own code and data in the response; any other exception
            // becomes code 800 with the root cause message.
            if (e instanceof ObjectException objectException) {
                return DataOptResult.createExceptionResult(
                    ResponseData.makeErrorMessageWithData(objectException.getObjectData(),
                        objectException.getExceptionCode(), objectException.getMessage()));
            }
            return DataOptResult.createExceptionResult(
                ResponseData.makeErrorMessageWithData(null, 800,
                    ObjectException.extortExceptionOriginMessage(e)));
        } finally {
            // The log is saved for run type "N" or when there is no debug id, so debug runs
            // carrying a debug id are not persisted here.
            if (Strings.CS.equals(optContext.getRunType(), "N") || StringUtils.isBlank(optContext.getDebugId())) {
                if (optApiInfo != null) {
                    // Scheduled tasks are credited to the localized task-runner name rather than
                    // to a user code.
                    if ("T".equals(optApiInfo.getTaskType())) {
                        callApiLog.setRunner(messageSource.getMessage("workflow.task.runner", null, LocaleContextHolder.getLocale()));
                    } else {
                        callApiLog.setRunner(optContext.getCurrentUserCode());
                    }
                }
                taskLogManager.saveTaskLog(callApiLog, optApiInfo.getLogLevel());
            }
        }
    }

    @Override
    public DataOptResult callOptApi(IOptApiInfo optApiInfo, DataOptContext optContext) {
        // Caching applies only when notNeedBuf is false; every other call runs straight through.
        if (notNeedBuf(optApiInfo)) {
            return innerRunApi(optApiInfo, optContext);
        } else {
            Map<String, Object> bufferStack = (Map<String, Object>) optContext.getStackData("__request_params");
            // Cookies and headers are removed from the shared request-params map before the key is
            // built. This keeps them out of the cache key, and it also removes them from the
            // context for the run that follows.
            bufferStack.remove("__request_cookies");
            bufferStack.remove("__request_headers");
            String key = makeBizModelBufId(optApiInfo, optContext.getCallStackData());
            // 从模型缓存中获取模型
            Object bufData = fetchBizModelFromBuf(key);
            // 模型缓存中找不到模型的，创建模型
            DataOptResult optResult;
            // A null from the cache counts as a miss, so null results are never served from the
            // cache.
            if (bufData == null) {
                optResult = innerRunApi(optApiInfo, optContext);
                // 执行成功的情况下 才保存
                if (optResult.getResultType() == 0) {
                    setBizModelBuf(optResult.getResultObject(), optApiInfo, key);
                }
            } else {
                // A cache hit builds a new result with only the cached object set; the API is not
                // run and no call log is written.
                optResult = new DataOptResult();
                optResult.setResultObject(bufData);
            }
            return optResult;
        }
    }

    @Override
    public DataOptResult directCallApi(String apiId, Map<String, Object> queryParams) {
        OptApiInfo apiInfo = optApiInfoDao.getObjectById(apiId);
        // An unknown id is reported as error 604 instead of running with a null definition.
        if (apiInfo == null) {
            throw new ObjectException(604,
                messageSource.getMessage("dde.604.module_not_found", new Object[]{apiId}, LocaleContextHolder.getLocale()));
        }
        // The context always uses the simplified Chinese locale, whatever the caller's locale is.
        DataOptContext dataOptContext = new DataOptContext(Locale.SIMPLIFIED_CHINESE);
        dataOptContext.setOptApiInfo(apiInfo);
        dataOptContext.setStackData("__request_params", queryParams);
        return innerRunApi(apiInfo, dataOptContext);
    }

    @Override
    public void callApiFromAgent(String apiId) {
        OptApiInfo optApiInfo = optApiInfoDao.getObjectById(apiId);
        if (optApiInfo == null) {
            logger.error(messageSource.getMessage("dde.log.timer_task_not_found",
                new Object[]{apiId}, LocaleContextHolder.getLocale()));
            return;
        }
        // Disabled tasks are skipped with an error log instead of an exception, so the scheduler
        // keeps running.
        if (!optApiInfo.canRunAsNormal()) {
            logger.error(messageSource.getMessage("dde.log.timer_task_disabled",
                new Object[]{optApiInfo.getOptName()}, LocaleContextHolder.getLocale()));
            return;
        }
        DataOptContext optContext = new DataOptContext(Locale.SIMPLIFIED_CHINESE);
        optContext.setOptApiInfo(optApiInfo);
        // A synthetic session user with code "taskAgent" stands in for a logged-in user, and the
        // API's default params act as the request params.
        UserInfo userInfo = new UserInfo();
        userInfo.setUserCode("taskAgent");
        userInfo.setUserName(messageSource.getMessage("workflow.task.runner",
            null, LocaleContextHolder.getLocale()));
        optContext.setStackData("__session_user", userInfo);
        optContext.setStackData("__request_params", optApiInfo.getApiDefaultParams());
        innerRunApi(optApiInfo, optContext);
    }

    private boolean notNeedBuf(IOptApiInfo optApiInfo) {
        // Any one of these conditions disables caching: no Redis template, a task type other than
        // "G", period type -1, or a period of zero or less.
        return cacheRedisTemplate == null ||
            !"G".equals(optApiInfo.getTaskType()) ||
            optApiInfo.getBufferFreshPeriodType() == -1 ||
            optApiInfo.getBufferFreshPeriod() <= 0;
    }

    private Object fetchBizModelFromBuf(String key) {
        String strObj = cacheRedisTemplate.opsForValue().get(key);
        return JSON.parse(strObj);
    }

    private String makeBizModelBufId(IOptApiInfo optApiInfo, Map<String, Object> paramsMap) {
        // Map keys are sorted so that the same parameters in a different order give the same cache
        // key.
        String params = JSON.toJSONString(paramsMap, JSONWriter.Feature.SortMapEntriesByKeys);
        String temp = "OptApi:" + optApiInfo.getOptApiId() + ":" + params;
        // The MD5 hash keeps the Redis key short however large the serialized parameters are.
        return Md5Encoder.encode(temp);
    }

    /**
     * 将生成的业务模型放入redis缓存
     */
    private void setBizModelBuf(Object returnData, IOptApiInfo optApiInfo, String key) {
        // Checked again so the method stays a no-op for non-buffered APIs even when called
        // directly.
        if (notNeedBuf(optApiInfo)) {
            return;
        }
        if (returnData == null) {
            return;
        }
        // The value is written before the expiry is worked out, so an unknown period type leaves
        // the key stored with no expiry.
        cacheRedisTemplate.opsForValue().set(key, JSON.toJSONString(returnData));
        int seconds = optApiInfo.getBufferFreshPeriod();
        int iPeriod = optApiInfo.getBufferFreshPeriodType();
        long totalSeconds;
        // Period type 1 is minutes, 2 is hours and 3 is days. For example, type 2 with period 3
        // gives 3 × 3600 = 10800 seconds, and type 3 with period 2 gives 172800 seconds.
        if (iPeriod == 1) {
            totalSeconds = seconds * 60L;
        } else if (iPeriod == 2) {
            totalSeconds = seconds * 3600L;
        } else if (iPeriod == 3) {
            totalSeconds = seconds * 24 * 3600L;
        } else {
            return;
        }
        cacheRedisTemplate.expire(key, Duration.ofSeconds(totalSeconds));
    }
    /*
     * 执行业务模型 采集 加工 处理
     * */
    private DataOptResult runOptModule(IOptApiInfo optApiInfo, final DataOptContext dataOptContext) throws Exception {
        final JSONObject bizOptJson = optApiInfo.getDataOptDescJson();
        // An empty step description is rejected before BizOptFlow is called.
        if (bizOptJson.isEmpty()) {
            throw new ObjectException(messageSource.getMessage("dde.611.opt_steps_empty",
                null, LocaleContextHolder.getLocale()));
        }
        return bizOptFlow.run(optApiInfo, dataOptContext);
    }

    /**
     * Marks the whole call as one error and adds a detail entry for node "api" describing the
     * exception.
     */
    private void dealException(CallApiLog callApiLog, DataOptContext optContext, Exception e) {
        callApiLog.setOtherMessage(ObjectException.extortExceptionOriginMessage(e));
        callApiLog.setRunEndTime(DatetimeOpt.currentUtilDate());
        callApiLog.setErrorPieces(1);
        CallApiLogDetail detailLog = new CallApiLogDetail();
        detailLog.setRunBeginTime(DatetimeOpt.currentUtilDate());
        detailLog.setOptNodeId("api");
        detailLog.setLogType("error");
        if (e instanceof ObjectException objectException) {
            detailLog.setLogInfo(objectException.toJSONString());
        } else {
            detailLog.setLogInfo(ObjectException.extortExceptionMessage(e));
        }
        detailLog.setErrorPieces(1);
        // Advances the context's step counter so the error entry gets the step number after the
        // last step that ran.
        optContext.plusStepNo();
        detailLog.setStepNo(optContext.getStepNo());
        detailLog.setRunEndTime(DatetimeOpt.currentUtilDate());
        callApiLog.addDetailLog(detailLog);
    }
    /**
     * Starts the call log with its begin time and a 22-character UUID, before any step runs.
     */
    private CallApiLog buildLogInfo(DataOptContext context, IOptApiInfo optApiInfo) {
        CallApiLog callApiLog = new CallApiLog();
        // 执行统计数据
        callApiLog.setRunBeginTime(DatetimeOpt.currentUtilDate());

        callApiLog.setLogId(UuidOpt.getUuidAsString22());
        // Run type "D" marks the log as API type 0 and forces the API's log level to 7, which is
        // later passed to saveTaskLog. Every other run type gets API type 1.
        if ("D".equals(context.getRunType())) {
            callApiLog.setApiType(0);
            optApiInfo.setLogLevel(7);
        } else {
            callApiLog.setApiType(1);
        }
        callApiLog.setModuleId(optApiInfo.getModuleId());
        // The top unit is read from the context's own API info, not from the optApiInfo argument.
        callApiLog.setTopUnit(context.getOptApiInfo().getTopUnit());
        callApiLog.setRequestIp(context.getLoginIp());
        // Task types "P" and "U" record the request body; all other types record the request
        // params.
        if (!optApiInfo.getTaskType().equals("P") && !optApiInfo.getTaskType().equals("U")) {
            callApiLog.setRequestParams(StringBaseOpt.castObjectToString(context.getStackData("__request_params"), ""));
        } else {
            callApiLog.setRequestParams(StringBaseOpt.castObjectToString(context.getStackData("__request_body"), ""));
        }
        callApiLog.setApplicationId(optApiInfo.getApplicationId());
        // The log's run-type field holds the API's operation name.
        callApiLog.setRunType(optApiInfo.getOptName());
        callApiLog.setTaskId(optApiInfo.getOptApiId());
        return callApiLog;
    }

    private void updateApiData(IOptApiInfo optApiInfo) throws Exception {
        // Only runnable "T" tasks backed by an OptApiInfo with a cron expression get their
        // schedule updated.
        if ("T".equals(optApiInfo.getTaskType())) {
            if (optApiInfo instanceof OptApiInfo && optApiInfo.canRunAsNormal() && StringUtils.isNotBlank(optApiInfo.getTaskCron())) {
                optApiInfo.setLastRunTime(DatetimeOpt.currentUtilDate());
                CronExpression cronExpression = new CronExpression(optApiInfo.getTaskCron());
                // The next run is the first cron time after the run time just set, and only those
                // two columns are written back.
                optApiInfo.setNextRunTime(cronExpression.getNextValidTimeAfter(optApiInfo.getLastRunTime()));
                optApiInfoDao.updateObject(new String[]{"lastRunTime", "nextRunTime"}, (OptApiInfo) optApiInfo);
            }
        }
    }

}
