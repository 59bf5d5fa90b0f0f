/*
 * JPA entity for a draft API definition in the development environment, stored in table
 * F_OPT_API_DRAFT and exposed through IOptApiInfo. The constructor and field initializers set
 * defaults for caching, log level, status and the deleted flag. The two derived views read the
 * lazily loaded JSON columns: getApiDefaultParams turns the "params" array in extProps into a
 * name-to-value map, and attainDataOptStep wraps dataOptDescJson in a DataOptStep.
 */
package net.evnerix.platform.dde.po;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;
import com.centit.support.algorithm.GeneralAlgorithm;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.persistence.Basic;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import lombok.Data;

import net.evnerix.platform.dde.engine.IOptApiInfo;
import net.evnerix.platform.dde.model.DataOptStep;
import net.evnerix.platform.dde.utils.ExtPropsSupport;

@Schema(title = "操作定义草稿，开发环境中的接口定义")
@Entity
@Table(name = "F_OPT_API_DRAFT")
@Data
public class OptApiDraft implements IOptApiInfo {

    /**
     * The API ID (operation code) is the primary key, so two drafts with the same ID map to the
     * same row.
     */
    @Id
    @Schema(title = "接口ID（操作代码）", description = "接口ID（操作代码）")
    @Column(name = "OPT_API_ID")
    private String optApiId;  //接口ID（操作代码）

    @Schema(title = "操作名称", description = "操作名称")
    @Column(name = "OPT_NAME")
    private String optName;

    @Schema(title = "租户(顶级)机构")
    @Column(name = "TOP_UNIT")
    private String topUnit;

    @Schema(title = "关联应用ID", description = "关联应用ID")
    @Column(name = "APPLICATION_ID")
    private String applicationId;

    @Schema(title = "业务模块编号", description = "业务模块编号")
    @Column(name = "MODULE_ID")
    private String moduleId;

    @Schema(title = "操作说明", description = "操作说明")
    @Column(name = "OPT_DESC")
    private String optDesc;

    @Schema(title = "路由 URL", description = "路由 URL")
    @Column(name = "route_url")
    private String routeUrl;

    @Schema(title = "方法排序", description = "方法排序")
    @Column(name = "OPT_ORDER")
    private Long optOrder;

    /**
     * 操作链JSON对象
     */
    @Schema(title = "操作流程图", description = "操作流程图")
    @Column(name = "data_opt_desc_json")
    @Basic(fetch = FetchType.LAZY)
    private JSONObject dataOptDescJson;

    /**
     * A null column value counts as not deleted, so callers always get a non-null Boolean.
     */
    @Override
    public Boolean isDeleted() {
        return deleted!=null && deleted;
    }

    /**
     * Same null-as-false rule as isDeleted: an unset async_run means synchronous execution.
     */
    @Override
    public Boolean isAsyncRun() {
        return asyncRun!=null && asyncRun;
    }

    /**
     * 扩展参数json
     */
    @Schema(title = "扩展信息 请求默认参数信息、返回值格式描述，其他参数等等")
    @Column(name = "EXT_PROPS")
    @Basic(fetch = FetchType.LAZY)
    private JSONObject extProps;

    /**
     * 模式信息
     */
    @Schema(title = "模式信息")
    @Column(name = "schema_props")
    @Basic(fetch = FetchType.LAZY)
    private JSONObject schemaProps;

    /**
     * The single-letter codes listed in the schema title are the only documented values for this
     * column.
     */
    @Schema(title = "G GET请求，P POST请求, U PUT请求(update) D：DELETE请求 , T 表示定时任务(Timer), M 表示消息触发 , S SUBROUTE 子模块", description = "G GET请求，P POST请求, U PUT请求(update) D：DELETE请求 , T 表示定时任务(Timer), M 表示消息触发 , S SUBROUTE 子模块")
    @Column(name = "task_type")
    private String taskType;

    @Schema(title = "定时任务定时器", description = "定时任务定时器")
    @Column(name = "task_Cron")
    private String taskCron;

    @Schema(title = "定时任务运行时间", description = "定时任务运行时间")
    @Column(name = "last_run_time")
    private Date lastRunTime;

    @Schema(title = "下次运行时间", description = "下次运行时间")
    @Column(name = "next_run_time")
    private Date nextRunTime;

    @Schema(title = "业务状态（ N normal / F forbidden）", description = "业务状态")
    @Column(name = "opt_status")
    private String optStatus;

    @Schema(title = "发布时间", description = "发布时间")
    @Column(name = "publish_time")
    private Date publishTime;

    @Schema(title = "报错时退出", description = "需要回滚")
    @Column(name = "EXIT_WHEN_ERROR")
    private Boolean exitWhenError;

    /**
     * Read together with bufferFreshPeriodType, which gives the unit of this amount.
     */
    @Schema(title = "缓存时间", description = "缓存时间")
    @Column(name = "BUFFER_FRESH_PERIOD")
    private int bufferFreshPeriod;

    /**
     * Initialized to -1, which the schema defines as no caching, so a new draft is not cached
     * until a unit is chosen.
     */
    @Schema(title = "缓存单位  1:分 2:时 3:日  -1:不缓存", description = "缓存单位  1:分 2:时 3:日  -1:不缓存")
    @Column(name = "buffer_fresh_period_type")
    private int bufferFreshPeriodType = -1;

    @Schema(title = "日志记录级别，1=ERROR,3=INFO,7=DEBUG", description = "日志记录级别，1=ERROR,3=INFO,7=DEBUG")
    @Column(name = "log_level")
    private int logLevel;

    @Schema(title = "是否禁用（是否逻辑删除），T：禁用，F：启用（默认）", description = "是否禁用（是否逻辑删除），T：禁用，F：启用（默认）")
    @Column(name = "is_deleted")
    private Boolean deleted;

    @Schema(title = "是否异步运行）")
    @Column(name = "async_run")
    private Boolean  asyncRun;


    /**
     * 接口请求body的数据类型：obj(对象)，file(文件)
     */
    @Schema(title = "api请求体数据类型  obj:对象，file:文件", description = "api请求体数据类型  obj:对象，file:文件")
    @Column(name = "request_body_type")
    private String requestBodyType;

    @Schema(title = "熔断等级", description = "熔断等级")
    @Column(name = "FALL_BACK_LEVEL")
    private String fallBackLevel;

    @Schema(title = "标签", description = "标签")
    @Column(name = "api_tag")
    private String apiTag;

    @Schema(title = "桩数据")
    @Column(name = "fake_data")
    @Basic(fetch = FetchType.LAZY)
    private String fakeData;

    @Schema(title = "创建人", description = "创建人")
    @Column(name = "creator")
    private String creator;
    @Schema(title = "更新人")
    @Column(name = "last_updator")
    private String lastUpdator;

    @Schema(title = "创建时间", description = "创建时间")
    @Column(name = "CREATE_TIME")
    private Date createTime;
    @Schema(title = "更新时间", description = "更新时间")
    @Column(name = "LAST_UPDATE_TIME")
    private Date lastUpdateTime;

    @Schema(title = "导入导出跟踪id")
    @Column(name = "SOURCE_ID")
    private String sourceId; //导入导出跟踪id

    /**
     * Sets the defaults for a new draft: no buffer period, log level 1 (ERROR), status "N"
     * (normal) and not deleted. JPA overwrites these values when it loads a stored row.
     */
    public OptApiDraft() {
        this.bufferFreshPeriod = 0;
        this.logLevel = 1;
        this.optStatus = "N";
        deleted = false;
    }

    /**
     * Builds the request defaults from the extProps "params" array and skips header parameters,
     * non-object entries, entries with no defaultValue and entries with a blank name. For example,
     * [{paramName:"page", defaultValue:"1", type:"integer"}, {paramName:"token", paramIn:"header",
     * defaultValue:"x"}] yields only "page", mapped to whatever castDefaultValue returns for "1"
     * as integer.
     */
    @Override
    public Map<String, Object> getApiDefaultParams() {
        // Returns an empty, mutable map rather than null when nothing applies; 10 is only the
        // initial capacity.
        Map<String, Object> params = new HashMap<>(10);
        if (null == extProps)
            return params;
        JSONArray paramsJson = extProps.getJSONArray("params");
        if (null == paramsJson || paramsJson.isEmpty())
            return params;
        for (Object param : paramsJson) {
            // Entries that are not JSON objects, such as bare strings, are ignored rather than
            // rejected.
            if (!(param instanceof JSONObject))
                continue;
            JSONObject apiParam = (JSONObject) param;
            // 请求头参数不作为默认参数
            if ("header".equalsIgnoreCase(apiParam.getString("paramIn")))
                continue;
            Object value = apiParam.get("defaultValue");
            // Parameters without a default value are left out, so callers see no key for them at
            // all.
            if (null == value)
                continue;
            String name = apiParam.getString("paramName");
            if (null == name || name.isBlank())
                continue;
            // A missing type falls back to "string" before the value is cast; the optional
            // "format" is passed along unchanged.
            String type = GeneralAlgorithm.nvl(apiParam.getString("type"), "string");
            value = ExtPropsSupport.castDefaultValue(value, type, apiParam.getString("format"));
            // When two entries share a name, the later one in the array overwrites the earlier
            // one.
            params.put(name, value);
        }
        return params;
    }

    @Override
    public DataOptStep attainDataOptStep() {
        if (this.dataOptDescJson == null)
            return null;
        return new DataOptStep(this.dataOptDescJson);
    }
}
