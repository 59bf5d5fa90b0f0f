package net.evnerix.platform.workflow.dao;

import com.alibaba.fastjson2.JSONObject;
import com.centit.framework.jdbc.dao.BaseDaoImpl;
import com.centit.framework.jdbc.dao.DatabaseOptUtils;
import com.centit.support.algorithm.NumberBaseOpt;

import net.evnerix.platform.workflow.po.FlowInfo;

import org.springframework.stereotype.Repository;

@Repository("flowInfoDao")
public class FlowInfoDao extends BaseDaoImpl<FlowInfo, JSONObject> {

    public FlowInfo getFlowDefineById(String flowCode, int version) {
        return super.getObjectById(JSONObject.of("flowCode", flowCode, "flowVersion", version));
    }

    /** 已发布的最大版本号，没有发布过为 0 */
    public int getLastVersion(String flowCode) {
        return NumberBaseOpt.castObjectToInteger(DatabaseOptUtils.getScalarObjectQuery(this,
            "select max(VERSION) from f_flow_define where FLOW_CODE = ?", new Object[]{flowCode}), 0);
    }

    /** 流程的草稿和所有版本一起改 */
    public void updateFlowColumn(String flowCode, String column, Object value) {
        DatabaseOptUtils.doExecuteSql(this, "update f_flow_define set " + column + " = ? where FLOW_CODE = ?",
            new Object[]{value, flowCode});
    }
}
