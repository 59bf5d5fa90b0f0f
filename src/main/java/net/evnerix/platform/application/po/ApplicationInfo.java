/*
 * Persistent record of one business application, stored in F_APPLICATION_INFO with each field
 * mapped to a column and Lombok generating the accessors. The primary key comes from the ORM's
 * random-ID generator. The Git configuration and application settings are JSON objects that are
 * loaded lazily. projectManager is transient, so it is carried in memory but never stored. The
 * only behaviour is isPublicApiDoc, which reads a flag out of the settings JSON.
 */
package net.evnerix.platform.application.po;

import com.alibaba.fastjson2.JSONObject;
import com.alibaba.fastjson2.annotation.JSONField;
import com.centit.support.algorithm.BooleanBaseOpt;
import com.centit.support.database.orm.GeneratorType;
import com.centit.support.database.orm.ValueGenerator;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.persistence.Basic;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;
import jakarta.persistence.Transient;

import java.util.Date;

import lombok.Data;

import net.evnerix.platform.framework.dictionary.DictionaryMap;

/**
 * 业务系统信息
 */
@Entity
@Table(name="F_APPLICATION_INFO")
@Schema(title = "应用信息对象")
@Data
public class ApplicationInfo {
    /**
     * The key is produced by the ORM's RANDOM_ID generator strategy with the pattern given in the
     * annotation.
     */
    @Id
    @Column(name="APPLICATION_ID")
    @Schema(title = "业务系统ID")
    @ValueGenerator(strategy= GeneratorType.RANDOM_ID, value="7:P")
    private String applicationId;

    /**
     * 应用名称
     */
    @Column(name="APP_NAME")
    @Schema(title = "应用名")
    private String appName;

    /**
     * Tenant that owns the application, identified by its top-level unit; ApplicationResources
     * rows carry a matching tenant column.
     */
    @Column(name="TOP_UNIT")
    @Schema(title = "租户(顶级)机构")
    private String topUnit;
    /**
     * 业务系统状态
     */
    @Column(name="APP_STATUS")
    @Schema(title = "应用状态",description = "T-有效/开发中 F-已删除(软删除)")
    private String appStatus;

    /**
     * 应用类型
     */
    @Column(name="APP_TYPE")
    @Schema(title = "应用类型，S(系统内置业务） L(基于Locode研发的业务) O（外部业务）")
    private String appType="L";

    /**
     *代码资源库配置
     */
    @Column(name="git_config")
    @Basic(fetch=FetchType.LAZY)
    @Schema(title = "代码资源库配置")
    private JSONObject gitConfig;

    /**
     *即时消息用户组ID
     */
    @Column(name="IM_GROUP_ID")
    @Schema(title = "即时消息用户组")
    private String imGroupId;

    /**
     *LOGO文件ID
     */
    @Column(name="LOGO_FILE_ID")
    @Schema(title = "LOGO文件")
    private String logoFileId;

    /**
     * Free-form settings object, loaded only when accessed; isPublicApiDoc looks up its
     * publicApiDoc key, so renaming that key changes the flag's result.
     */
    @Column(name="APP_SET_UP")
    @Basic(fetch=FetchType.LAZY)
    @Schema(title = "应用设置",description = "对应page_flow")
    private JSONObject appSetUp;

    /**
     *总体需求描述
     */
    @Column(name="REQUIREMENT_DESC")
    @Basic(fetch=FetchType.LAZY)
    @Schema(title = "总体需求描述")
    @JSONField(deserialize=false, serialize=false)
    private String requirementDesc;

    /**
     *应用描述
     */
    @Column(name="APPLICATION_DESC")
    @Schema(title = "应用描述")
    private String applicationDesc;

    /**
     *创建人
     */
    @Column(name="CREATOR")
    @DictionaryMap(value = "userCode",fieldName = "creatorName")
    @Schema(title = "创建人")
    private String creator;

    /**
     *创建时间
     */
    @Column(name="CREATE_TIME")
    @Schema(title = "创建时间")
    private Date createTime;

    /**
     *最后修改人
     */
    @Column(name="LAST_UPDATOR")
    @DictionaryMap(value = "userCode",fieldName = "lastUpdatorName")
    @Schema(title = "最后修改人")
    private String lastUpdator;

    /**
     *修改时间
     */
    @Column(name="LAST_UPDATE_TIME")
    @Schema(title = "修改时间")
    private Date lastUpdateTime;

    /**
     *项目经理
     */
    @Transient
    @Schema(title = "项目经理",description = "项目经理")
    private String projectManager;

    /**
     * Excluded from JSON output, so this derived flag is not written out as an extra publicApiDoc
     * property beside the stored fields.
     */
    @JSONField(serialize=false)
    public boolean isPublicApiDoc(){
        // With no settings object at all, the API documentation is treated as not public.
        if(this.appSetUp==null)
            return false;
        // A missing key falls back to the default false, so a settings object {} gives false;
        // otherwise the stored value is cast to a boolean.
        return BooleanBaseOpt.castObjectToBoolean(appSetUp.get("publicApiDoc"), false);
    }

}
