/*
 * Builds node result responses that carry success and error counts, records debug step logs in the
 * call context, and writes data back into a BizModel target. A success response has error 0. An
 * error response adds a code and a message.
 */
package net.evnerix.platform.dde.utils;

import com.centit.support.algorithm.DatetimeOpt;
import com.centit.support.common.LeftRightPair;

import java.util.HashMap;
import java.util.Map;

import net.evnerix.platform.dde.model.BizModel;
import net.evnerix.platform.dde.model.DataOptContext;
import net.evnerix.platform.dde.model.OptNode;
import net.evnerix.platform.dde.po.CallApiLogDetail;
import net.evnerix.platform.framework.common.ResponseData;

import org.apache.commons.lang3.StringUtils;

/**
 * 节点操作的结果和日志：结果数据为 {success, error} 条数，code 非 0 表示节点失败
 */
public abstract class BizOptUtil {

    public static ResponseData createResponseSuccessData(int count) {
        return ResponseData.makeResponseData(pieces(count, 0));
    }

    public static ResponseData createResponseData(int success, int error, int code, String message) {
        return ResponseData.makeErrorMessageWithData(pieces(success, error), code, message);
    }

    private static Map<String, Object> pieces(int success, int error) {
        Map<String, Object> pieces = new HashMap<>();
        pieces.put("success", success);
        pieces.put("error", error);
        return pieces;
    }

    /** 新的一步调试日志，已加入本次调用日志 */
    public static CallApiLogDetail createLogDetail(OptNode bizOptNode, DataOptContext dataOptContext) {
        CallApiLogDetail detailLog = new CallApiLogDetail();
        detailLog.setRunBeginTime(DatetimeOpt.currentUtilDate());
        detailLog.setOptNodeId(bizOptNode.getId());
        detailLog.setLogType("debug");
        // The step counter is raised before it is read, so each new detail gets the incremented
        // value.
        dataOptContext.plusStepNo();
        detailLog.setStepNo(dataOptContext.getStepNo());
        // The end time is set right after the begin time, so a fresh detail's begin and end are
        // nearly equal.
        detailLog.setRunEndTime(DatetimeOpt.currentUtilDate());
        // Without a call log in the context, the detail is still returned but is recorded nowhere.
        if (dataOptContext.getCallApiLog() != null) {
            dataOptContext.getCallApiLog().addDetailLog(detailLog);
        }
        return detailLog;
    }

    /**
     * 把数据写回目标（节点 id, 属性路径）：没有属性路径时替换该节点数据，否则写入该节点数据的这个属性
     */
    public static void setTargetData(BizModel bizModel, LeftRightPair<String, String> target, Object data) {
        // A blank property path replaces the node's whole dataset. Otherwise the value goes into
        // the node's map, and nothing is written when the node data is missing or is not a Map.
        if (StringUtils.isBlank(target.getRight())) {
            bizModel.putDataSet(target.getLeft(), data);
        } else if (bizModel.getDataSet(target.getLeft()) instanceof Map<?, ?> nodeData) {
            ((Map<String, Object>) nodeData).put(target.getRight(), data);
        }
    }
}
