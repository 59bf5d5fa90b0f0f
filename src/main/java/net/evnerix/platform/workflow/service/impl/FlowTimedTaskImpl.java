/*
 * Checks the timers of flow stages that are running (T) or already warned (W), and only for stages
 * whose flow instance exists and is in the normal state. The deadline is tested before the warning
 * time. A stage past its deadline goes through expire, which notifies the stage's operators, marks
 * the stage E and then applies the stage definition's expire option and expire API. A T stage past
 * only its warning time is notified and moved to W. Each status change is written back right away,
 * and an E stage is never listed again because only T and W are queried.
 */
package net.evnerix.platform.workflow.service.impl;

import com.alibaba.fastjson2.JSONObject;
import com.centit.support.algorithm.CollectionsOpt;
import com.centit.support.algorithm.DatetimeOpt;
import com.centit.support.algorithm.UuidOpt;

import java.util.Date;
import java.util.List;

import net.evnerix.platform.dde.engine.RunOptApi;
import net.evnerix.platform.foundation.po.SystemNotice;
import net.evnerix.platform.foundation.service.SystemNoticeManager;
import net.evnerix.platform.framework.notification.NoticeMessage;
import net.evnerix.platform.framework.notification.NotificationCenter;
import net.evnerix.platform.workflow.dao.FlowInstanceDao;
import net.evnerix.platform.workflow.dao.FlowStageDao;
import net.evnerix.platform.workflow.dao.FlowStageDefineDao;
import net.evnerix.platform.workflow.dao.NodeInstanceDao;
import net.evnerix.platform.workflow.po.FlowInstance;
import net.evnerix.platform.workflow.po.FlowStage;
import net.evnerix.platform.workflow.po.FlowStageDefine;
import net.evnerix.platform.workflow.po.NodeInstance;
import net.evnerix.platform.workflow.service.FlowInstManager;
import net.evnerix.platform.workflow.service.FlowTimedTask;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 阶段计时（TIMER_STATUS：T 计时中、W 已预警、E 已超时）：到预警时间通知阶段中待办节点的办理人（站内通知）；到期限时
 * 通知他们并按阶段定义的超时操作（expireOpt：S 暂停流程、F 终止流程、其他只通知）处理，有超时调用API时调用它
 */
@Service("flowTimedTask")
public class FlowTimedTaskImpl implements FlowTimedTask {

    private static final Logger logger = LoggerFactory.getLogger(FlowTimedTaskImpl.class);

    @Autowired
    private FlowStageDao flowStageDao;

    @Autowired
    private FlowStageDefineDao flowStageDefineDao;

    @Autowired
    private FlowInstanceDao flowInstanceDao;

    @Autowired
    private NodeInstanceDao nodeInstanceDao;

    @Autowired
    private FlowInstManager flowInstManager;

    @Autowired
    private SystemNoticeManager systemNoticeManager;

    /**
     * Used only to resolve the operators of each active node when building notices.
     */
    @Autowired
    private FlowEngineImpl flowEngine;

    /**
     * Runs the expire API named in the stage definition.
     */
    @Autowired
    private RunOptApi runOptApi;

    @Override
    public void doFlowTimerJob() {
        // Read once per run, so every stage in one pass is compared against the same instant.
        Date now = DatetimeOpt.currentUtilDate();
        // The W query runs after the T pass has written its updates. A stage moved from T to W in
        // that pass is listed again, but it was below its deadline, so the W pass does nothing to
        // it.
        for (String status : List.of("T", "W")) {
            for (FlowStage stage : flowStageDao.listObjectsByProperties(CollectionsOpt.createHashMap("timerStatus", status))) {
                FlowInstance inst = flowInstanceDao.getObjectById(stage.getFlowInstId());
                // Stages of a missing or non-normal instance are skipped without changing their
                // timer status, so they are checked again on later runs.
                if (inst == null || !FlowInstance.STATE_NORMAL.equals(inst.getInstState())) {
                    continue;
                }
                // The test is now at or after the deadline, so a deadline equal to now counts as
                // expired. The deadline wins over the warning, so a T stage past both gets only
                // the expiry notice. A null deadline never expires.
                if (stage.getDeadlineTime() != null && !now.before(stage.getDeadlineTime())) {
                    expire(inst, stage);
                } else if ("T".equals(status) && stage.getWarningTime() != null && !now.before(stage.getWarningTime())) {
                    notifyOperators(inst, stage, "流程阶段即将超时");
                    // The status is written after the notices, so it is not reached if sending
                    // them throws.
                    updateStatus(stage, "W");
                }
            }
        }
    }

    private void expire(FlowInstance inst, FlowStage stage) {
        notifyOperators(inst, stage, "流程阶段已超时");
        // E is stored before the definition lookup, so the stage is not expired again even when no
        // definition exists.
        updateStatus(stage, "E");
        // The definition's key is the pair of module id and stage code, passed as one JSON object.
        FlowStageDefine define = flowStageDefineDao.getObjectById(JSONObject.of("moduleId", stage.getModuleId(),
            "stageCode", stage.getStageCode()));
        // With no definition, the expiry only notifies and sets E.
        if (define == null) {
            return;
        }
        // S suspends the instance and F stops it. Any other value leaves the instance running.
        if ("S".equals(define.getExpireOpt())) {
            flowInstManager.suspendInstance(inst.getFlowInstId(), null, "阶段超时");
        } else if ("F".equals(define.getExpireOpt())) {
            flowInstManager.stopInstance(inst.getFlowInstId(), null, "阶段超时");
        }
        // The API is called for every expire option, after any suspend or stop, with the instance
        // id and stage code as parameters.
        if (StringUtils.isNotBlank(define.getExpireCallApi())) {
            // A runtime failure of the API is logged and not rethrown, so the job goes on to the
            // remaining stages.
            try {
                runOptApi.directCallApi(define.getExpireCallApi(), CollectionsOpt.createHashMap(
                    "flowInstId", inst.getFlowInstId(), "stageCode", stage.getStageCode()));
            } catch (RuntimeException e) {
                logger.error("expire call api {} error: {}", define.getExpireCallApi(), e.getMessage(), e);
            }
        }
    }

    /**
     * Mutates the given stage and writes the whole object back with a fresh update time.
     */
    private void updateStatus(FlowStage stage, String status) {
        stage.setTimerStatus(status);
        stage.setLastUpdateTime(DatetimeOpt.currentUtilDate());
        flowStageDao.updateObject(stage);
    }

    private void notifyOperators(FlowInstance inst, FlowStage stage, String subject) {
        // Covers only the active node instances of this instance that belong to the stage. A user
        // who operates two such nodes gets two notices.
        for (NodeInstance node : nodeInstanceDao.listObjectsByProperties(CollectionsOpt.createHashMap(
            "flowInstId", inst.getFlowInstId(), "stageCode", stage.getStageCode(), "nodeState", NodeInstance.STATE_ACTIVE))) {
            for (String userCode : flowEngine.listNodeOperators(inst, node)) {
                SystemNotice notice = new SystemNotice();
                // Each notice gets its own 22-character id.
                notice.setNoticeId(UuidOpt.getUuidAsString22());
                notice.setCreator("system");
                // The content is the subject, a colon, the instance name, a space, the node name,
                // then the stage deadline as yyyy-MM-dd HH:mm. defaultString turns null names into
                // empty text.
                notice.copyFromMsg(NoticeMessage.create().subject(subject)
                    .content(subject + "：" + StringUtils.defaultString(inst.getFlowOptName()) + " " + StringUtils.defaultString(node.getNodeName())
                        + "，期限 " + DatetimeOpt.convertDateToString(stage.getDeadlineTime(), "yyyy-MM-dd HH:mm"))
                    .topUnit(inst.getTopUnit()).application(inst.getApplicationId()));
                notice.setCreateTime(DatetimeOpt.currentUtilDate());
                // The notice time equals the creation time, so the notice is dated at the moment
                // it is saved.
                notice.setNoticeTime(notice.getCreateTime());
                // Sent on the inner channel only.
                notice.setSendType(NotificationCenter.SEND_TYPE_INNER);
                notice.setUserCode(userCode);
                notice.setNoticeStatus("U");
                systemNoticeManager.saveSystemNotice(notice);
            }
        }
    }
}
