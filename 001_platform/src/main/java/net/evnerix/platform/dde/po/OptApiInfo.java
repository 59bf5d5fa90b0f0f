package net.evnerix.platform.dde.po;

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

import org.springframework.beans.BeanUtils;

@Schema(title = "已发布的接口定义，接口草稿发布后的版本")
@Entity
@Table(name = "F_OPT_API_INFO")
@Data
public class OptApiInfo {
    @Id
    @Schema(title = "接口ID（操作代码）")
    @Column(name = "OPT_API_ID")
    private String optApiId;
    @Schema(title = "操作名称")
    @Column(name = "OPT_NAME")
    private String optName;
    @Schema(title = "租户(顶级)机构")
    @Column(name = "TOP_UNIT")
    private String topUnit;
    @Schema(title = "关联应用ID")
    @Column(name = "APPLICATION_ID")
    private String applicationId;
    @Schema(title = "业务模块编号")
    @Column(name = "MODULE_ID")
    private String moduleId;
    @Schema(title = "操作说明")
    @Column(name = "OPT_DESC")
    private String optDesc;
    @Schema(title = "路由 URL")
    @Column(name = "route_url")
    private String routeUrl;
    @Column(name = "OPT_ORDER")
    private Long optOrder;
    @Schema(title = "接口的业务逻辑流程定义")
    @Column(name = "data_opt_desc_json")
    @Basic(fetch = FetchType.LAZY)
    private JSONObject dataOptDescJson;
    @Column(name = "EXT_PROPS")
    @Basic(fetch = FetchType.LAZY)
    private JSONObject extProps;
    @Column(name = "schema_props")
    @Basic(fetch = FetchType.LAZY)
    private JSONObject schemaProps;
    @Column(name = "task_type")
    private String taskType;
    @Column(name = "task_Cron")
    private String taskCron;
    @Column(name = "last_run_time")
    private Date lastRunTime;
    @Column(name = "next_run_time")
    private Date nextRunTime;
    @Column(name = "opt_status")
    private String optStatus;
    @Schema(title = "发布时间")
    @Column(name = "publish_time")
    private Date publishTime;
    @Column(name = "EXIT_WHEN_ERROR")
    private Boolean exitWhenError;
    @Column(name = "BUFFER_FRESH_PERIOD")
    private int bufferFreshPeriod;
    @Column(name = "buffer_fresh_period_type")
    private int bufferFreshPeriodType = -1;
    @Column(name = "log_level")
    private int logLevel;
    @Column(name = "is_deleted")
    private Boolean deleted;
    @Column(name = "async_run")
    private Boolean asyncRun;
    @Column(name = "request_body_type")
    private String requestBodyType;
    @Column(name = "FALL_BACK_LEVEL")
    private String fallBackLevel;
    @Column(name = "api_tag")
    private String apiTag;
    @Column(name = "fake_data")
    @Basic(fetch = FetchType.LAZY)
    private String fakeData;
    @Column(name = "creator")
    private String creator;
    @Column(name = "last_updator")
    private String lastUpdator;
    @Column(name = "CREATE_TIME")
    private Date createTime;
    @Column(name = "LAST_UPDATE_TIME")
    private Date lastUpdateTime;
    @Column(name = "SOURCE_ID")
    private String sourceId;

    /**
     * 发布：复制接口草稿的定义（同名的属性）
     */
    public void copyFrom(OptApiDraft draft) {
        BeanUtils.copyProperties(draft, this);
    }
}
