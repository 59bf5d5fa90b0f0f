/*
 * Maps each row of table f_page_define to a page definition that is in use at run time: page name,
 * owning module, application and tenant unit, JSON layouts for desktop and mobile, data structure,
 * tag, publish time and a logical delete flag. Lombok generates the getters and setters. The
 * getter for the delete flag is replaced by a hand-written one. copyForm pulls the editable
 * content of a PageDraft into this record and stamps the update time.
 */
package net.evnerix.platform.page.po;

import com.centit.support.algorithm.DatetimeOpt;
import com.centit.support.database.orm.GeneratorTime;
import com.centit.support.database.orm.GeneratorType;
import com.centit.support.database.orm.ValueGenerator;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.persistence.Basic;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import lombok.AccessLevel;
import lombok.Data;
import lombok.Getter;

import java.util.Date;

/**
 * 页面模型（自定义表单），运行环境中的页面定义
 */
@Data
@Entity
@Table(name = "f_page_define")
@Schema(title = "页面模型（自定义表单），运行环境中的页面定义")
public class PageDefine {
    //页面id
    @Id
    @Column(name = "page_id")
    @ValueGenerator(strategy = GeneratorType.UUID22, occasion = GeneratorTime.NEW)
    @Schema(title = "页面id")
    private String pageId;
    //页面名称
    @Column(name = "page_Name")
    @Schema(title = "页面名称")
    private String pageName;
    //所属业务ID 所属业务
    @Column(name = "module_ID")
    @Schema(title = "所属业务ID" , description = "所属业务")
    private String moduleId;
    //应用id 应用id
    @Column(name = "APPLICATION_ID")
    @Schema(title = "应用id" , description = "应用id")
    private String applicationId;
    //租户(顶级)机构
    @Column(name = "TOP_UNIT")
    @Schema(title = "租户(顶级)机构" )
    private String topUnit;
    //注释 注释
    @Column(name = "Model_Comment")
    @Schema(title = "注释" , description = "注释")
    private String modelComment;
    //移动页面json
    @Column(name = "APP_PAGE_DEFINITION")
    @Schema(title = "移动页面json" )
    @Basic(fetch = FetchType.LAZY)
    private String appPageDefinition;
    //页面定义json
    @Column(name = "PAGE_DEFINITION")
    @Schema(title = "页面定义json" )
    @Basic(fetch = FetchType.LAZY)
    private String pageDefinition;
    //数据结构和通用的函数 数据结构和通用的函数
    @Column(name = "DATA_STRUCTURE")
    @Schema(title = "数据结构和通用的函数" , description = "数据结构和通用的函数")
    @Basic(fetch = FetchType.LAZY)
    private String dataStructure;
    //发布时间 发布时间
    @Column(name = "publish_time")
    @Schema(title = "发布时间" , description = "发布时间")
    private Date publishTime;
    //页面标签
    @Column(name = "PAGE_TAG")
    @Schema(title = "页面标签" )
    private String pageTag;
    //是否逻辑删除，T：删除，F：启用（默认） 是否逻辑删除，T：禁用，F：启用（默认）
    @Column(name = "IS_DELETED")
    @Schema(title = "是否逻辑删除，T：删除，F：启用（默认）" , description = "是否逻辑删除，T：禁用，F：启用（默认）")
    @Getter(AccessLevel.NONE)
    private Boolean deleted = false;
    //源追溯ID
    @Column(name = "SOURCE_ID")
    @Schema(title = "源追溯ID" )
    private String sourceId;
    //更新人
    @Column(name = "last_updator")
    @Schema(title = "更新人" )
    private String lastUpdator;
    /**
     * Stamped with the current time by copyForm, whatever the draft holds.
     */
    @Column(name = "last_update_time")
    @Schema(title = "最后更新时间" )
    private Date lastUpdateTime;

    /**
     * This replaces the Lombok getter, which is turned off on the field, so the accessor is
     * isDeleted returning the boxed Boolean. It reads false on a new instance. It can return null
     * if setDeleted(null) was called.
     */
    public Boolean isDeleted(){
        return this.deleted;
    }

    /**
     * Overwrites only the draft's content fields. pageId, topUnit, publishTime, deleted and
     * lastUpdator keep their current values. A null pd throws NullPointerException on the first
     * getter call.
     */
    public void copyForm(PageDraft pd){
        this.setPageName(pd.getPageName());
        this.setModuleId(pd.getModuleId());
        this.setApplicationId(pd.getApplicationId());
        this.setModelComment(pd.getModelComment());
        this.setAppPageDefinition(pd.getAppPageDefinition());
        this.setPageDefinition(pd.getPageDefinition());
        this.setDataStructure(pd.getDataStructure());
        this.setPageTag(pd.getPageTag());
        this.setSourceId(pd.getSourceId());
        // Uses the moment of copying, not any time carried by the draft.
        this.setLastUpdateTime(DatetimeOpt.currentUtilDate());
    }
}
