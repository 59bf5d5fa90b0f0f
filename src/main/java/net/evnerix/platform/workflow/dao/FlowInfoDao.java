/*
 * DAO for f_flow_define, where each flow code has a draft row at VERSION 0 and published rows at
 * VERSION 1 and up. It reads a definition by code and version, finds the last published version,
 * and lists drafts or latest versions per module, including the flow graph. It also matches
 * imported flows to existing drafts through SOURCE_ID and updates a column across all versions of
 * a flow.
 */
package net.evnerix.platform.workflow.dao;

import com.alibaba.fastjson2.JSONObject;
import com.centit.framework.jdbc.dao.BaseDaoImpl;
import com.centit.framework.jdbc.dao.DatabaseOptUtils;
import com.centit.support.algorithm.NumberBaseOpt;
import com.centit.support.algorithm.StringBaseOpt;
import com.centit.support.database.jsonmaptable.GeneralJsonObjectDao;
import com.centit.support.database.orm.JpaMetadata;

import java.util.List;

import net.evnerix.platform.workflow.po.FlowInfo;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Repository;

@Repository("flowInfoDao")
public class FlowInfoDao extends BaseDaoImpl<FlowInfo, JSONObject> {

    public FlowInfo getFlowDefineById(String flowCode, int version) {
        // The key is a JSON object of flowCode and flowVersion, so a draft is fetched with version
        // 0.
        return super.getObjectById(JSONObject.of("flowCode", flowCode, "flowVersion", version));
    }

    /** 已发布的最大版本号，没有发布过为 0 */
    public int getLastVersion(String flowCode) {
        // max() gives null when no row exists, which becomes the default 0. A flow with only a
        // draft also returns 0.
        return NumberBaseOpt.castObjectToInteger(DatabaseOptUtils.getScalarObjectQuery(this,
            "select max(VERSION) from f_flow_define where FLOW_CODE = ?", new Object[]{flowCode}), 0);
    }

    /** 流程的草稿和所有版本一起改 */
    public void updateFlowColumn(String flowCode, String column, Object value) {
        // column is placed into the SQL text, not bound, so it must be an actual column name of
        // f_flow_define. Only value and flowCode are parameters. Every row with that FLOW_CODE,
        // draft and versions alike, is updated.
        DatabaseOptUtils.doExecuteSql(this, "update f_flow_define set " + column + " = ? where FLOW_CODE = ?",
            new Object[]{value, flowCode});
    }

    public void updateSourceIdByModule(String moduleId) {
        // In this module, each row without a source gets its own flow code as SOURCE_ID, so
        // findSimilarFlow can later match it by source.
        DatabaseOptUtils.doExecuteSql(this,
            "update f_flow_define set SOURCE_ID = FLOW_CODE where MODULE_ID = ? and SOURCE_ID is null",
            new Object[]{moduleId});
    }

    /** 模块中的流程草稿，带流程图 */
    public List<FlowInfo> listFlowDraftByModule(String moduleId) {
        return listWithGraph("MODULE_ID = ? and VERSION = 0", moduleId);
    }

    /** 模块中每个流程已发布的最新版本，带流程图 */
    public List<FlowInfo> listLastVersionFlowByModule(String moduleId) {
        // The correlated subquery keeps only the row whose version equals the flow's highest. With
        // versions 0, 1 and 3, version 3 is returned. A flow with only a draft has a maximum of 0,
        // fails VERSION > 0, and is left out.
        return listWithGraph("MODULE_ID = ? and VERSION > 0 and VERSION = (select max(d.VERSION) "
            + "from f_flow_define d where d.FLOW_CODE = f_flow_define.FLOW_CODE)", moduleId);
    }

    /** 满足条件的流程，连同不随列表读出的流程图（FLOW_JSON_DESC） */
    private List<FlowInfo> listWithGraph(String filter, Object... params) {
        // Builds the select SQL from FlowInfo's table mapping with the given filter and takes its
        // SQL text. params fill the filter's placeholders in order.
        return listObjectsBySql(GeneralJsonObjectDao.buildSelectSqlWithFields(JpaMetadata.fetchTableMapInfo(FlowInfo.class),
            null, false, filter, false, null).getLeft(), params);
    }

    /**
     * 先按导入前的流程代码找，再在模块中找名称相同、没有关联来源的草稿
     */
    public String findSimilarFlow(String applicationId, String moduleId, String sourceId, String flowName) {
        // First lookup: the draft in the application whose SOURCE_ID equals the given source id.
        String flowCode = StringBaseOpt.castObjectToString(DatabaseOptUtils.getScalarObjectQuery(this,
            "select FLOW_CODE from f_flow_define where APPLICATION_ID = ? and SOURCE_ID = ? and VERSION = 0",
            new Object[]{applicationId, sourceId}));
        // A null or blank result falls through to matching by name.
        if (StringUtils.isNotBlank(flowCode)) {
            return flowCode;
        }
        // Second lookup: a draft in the same application and module with the same name and no
        // SOURCE_ID. Whatever this query yields is returned, including no match.
        return StringBaseOpt.castObjectToString(DatabaseOptUtils.getScalarObjectQuery(this,
            "select FLOW_CODE from f_flow_define where APPLICATION_ID = ? and MODULE_ID = ? and SOURCE_ID is null"
                + " and FLOW_NAME = ? and VERSION = 0", new Object[]{applicationId, moduleId, flowName}));
    }

    public String findApplicationId(String flowCode) {
        // Read from the draft row (VERSION 0), so a flow code without a draft gives no application
        // id.
        return StringBaseOpt.castObjectToString(DatabaseOptUtils.getScalarObjectQuery(this,
            "select APPLICATION_ID from f_flow_define where FLOW_CODE = ? and VERSION = 0", new Object[]{flowCode}));
    }
}
