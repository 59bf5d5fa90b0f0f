/*
 * JPA entity for f_flow_define rows. Each flowCode has one version-0 draft plus numbered published
 * versions, and FlowDefineImpl reads and writes these rows through FlowInfoDao.
 */
package net.evnerix.platform.workflow.po;

import com.alibaba.fastjson2.JSONObject;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.persistence.Basic;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.util.Date;

import lombok.Data;

/**
 * 流程定义：flowCode 和版本号一起为主键，版本 0 为可编辑的草稿，发布时复制为最大版本号加一的新版本
 */
@Data
@Entity
@Table(name = "f_flow_define")
@Schema(title = "流程定义")
public class FlowInfo {
    /**
     * Values stored in flowState; saveNewFlowDefine sets ENABLED, and disableFlow and enableFlow
     * switch a flowCode between the two.
     */
    public static final String FLOW_STATE_ENABLED = "A";
    public static final String FLOW_STATE_DISABLED = "D";

    @Id
    @Column(name = "FLOW_CODE")
    @Schema(title = "流程代码")
    private String flowCode;

    /**
     * Second half of the composite key; FlowDefineImpl treats 0 as the draft and values above 0 as
     * published, and each publish uses the highest existing version plus one.
     */
    @Id
    @Column(name = "VERSION")
    @Schema(title = "版本号，0 为草稿")
    private Integer flowVersion;

    @Column(name = "FLOW_NAME")
    @Schema(title = "流程名称")
    private String flowName;

    @Column(name = "FLOW_DESC")
    @Schema(title = "流程描述")
    private String flowDesc;

    @Column(name = "FLOW_STATE")
    @Schema(title = "流程状态：A 启用 D 禁用")
    private String flowState;

    /**
     * Fetched lazily; getFlowDefJson returns this object unchanged, or null when no row matches
     * the code and version.
     */
    @Basic(fetch = FetchType.LAZY)
    @Column(name = "FLOW_JSON_DESC")
    @Schema(title = "流程图，格式见 template/workflowSpecification.json")
    private JSONObject flowJsonDesc;

    @Column(name = "MODULE_ID")
    @Schema(title = "业务模块ID")
    private String moduleId;

    @Column(name = "APPLICATION_ID")
    @Schema(title = "应用ID")
    private String applicationId;

    @Column(name = "TOP_UNIT")
    @Schema(title = "租户")
    private String topUnit;

    @Column(name = "SOURCE_ID")
    @Schema(title = "导入前的流程代码")
    private String sourceId;

    @Column(name = "EXPIRE_CALL_API")
    @Schema(title = "超时调用API")
    private String expireCallApi;

    /**
     * Recycle-bin flag; listFlowForSelectedByModule offers only drafts with false here, and
     * deleteFromRecycleBin removes only drafts with true.
     */
    @Column(name = "IS_DELETED")
    @Schema(title = "是否在回收站")
    private Boolean deleted;

    @Column(name = "last_updator")
    @Schema(title = "更新人")
    private String lastUpdator;

    @Column(name = "last_update_time")
    @Schema(title = "最后更新时间")
    private Date lastUpdateTime;
}
