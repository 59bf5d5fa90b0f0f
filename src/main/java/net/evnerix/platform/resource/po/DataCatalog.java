/*
 * JPA entity for a data-dictionary category in F_DATA_CATALOG, keyed by catalogCode. Its entries
 * are a lazily loaded one-to-many list of DataDictionary joined on catalogCode. Lombok @Data
 * generates the getters, setters, equals, hashCode and toString.
 */
package net.evnerix.platform.resource.po;

import com.alibaba.fastjson2.JSONObject;
import com.centit.support.database.orm.GeneratorTime;
import com.centit.support.database.orm.GeneratorType;
import com.centit.support.database.orm.ValueGenerator;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.persistence.CascadeType;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.OneToMany;
import jakarta.persistence.Table;

import java.util.Date;
import java.util.List;

import lombok.Data;

@Entity
@Table(name = "F_DATA_CATALOG")
@Data
@Schema(
    title = "数据字典类别表",
    description = "类别状态\t D:租户 S：系统，G国标  类别形式  T：树状表格 L:列表"
)
public class DataCatalog {

    /**
     * The key is filled by the UUID22 generator only when the record is new, so callers may leave
     * it empty on insert but must keep it on update.
     */
    @Id
    @Column(name = "CATALOG_CODE")
    @Schema(title = "类别代码")
    @ValueGenerator(strategy = GeneratorType.UUID22, occasion = GeneratorTime.NEW)
    private String catalogCode;

    @Column(name = "CATALOG_NAME")
    @Schema(title = "类别名称")
    private String catalogName;

    /**
     * The code letters listed here differ from the class-level description, which gives D, S and
     * G.
     */
    @Column(name = "CATALOG_STYLE")
    @Schema(title = "类别状态", description = "F : 框架固有的  D:租户  S：系统")
    private String catalogStyle;

    // T 树状表格 L 列表
    @Column(name = "CATALOG_TYPE")
    @Schema(title = "类别形式", description = "T：树状表格 L:列表")
    private String catalogType;

    @Column(name = "CATALOG_DESC")
    @Schema(title = "字典类别描述")
    private String catalogDesc;

    /**
     * 字典字段描述 JSON对象格式
     */
    @Column(name = "FIELD_DESC")
    @Schema(title = "字典字段描述", description = "字段描述，不同字段用分号隔开")
    private JSONObject fieldDesc;

    /**
     * 是否缓存
     */
    @Column(name = "NEED_CACHE")
    @Schema(title = "是否需要缓存")
    private String needCache;

    /**
     * Top-level organization that owns this category.
     */
    @Column(name = "TOP_UNIT")
    @Schema(title = "顶级机构")
    private String topUnit;

    /**
     * Holds a code whose valid values come from another dictionary rather than a fixed list.
     */
    @Column(name = "OPT_TYPE")
    @Schema(title = "字典业务类别", description = "业务分类，使用数据字典DICTIONARY-TYPE中数据")
    private String optType;

    @Column(name = "CREATE_TIME")
    @Schema(title = "创建时间")
    private Date createTime;

    @Column(name = "LAST_UPDATE_TIME")
    @Schema(title = "更新时间")
    private Date lastUpdateTime;

    @Column(name = "creator")
    @Schema(title = "创建人")
    private String creator;

    @Column(name = "last_updator")
    @Schema(title = "更新人")
    private String lastUpdator;

    @Column(name = "SOURCE_ID")
    @Schema(title = "导入导出跟踪id")
    private String sourceId;
    /**
     * Cascade ALL means JPA persist, merge and remove on a catalog are also applied to its
     * entries. Lazy fetch means the list is loaded only when it is accessed.
     */
    @OneToMany(cascade = CascadeType.ALL, fetch= FetchType.LAZY,targetEntity=DataDictionary.class)
    @JoinColumn(name = "catalogCode",referencedColumnName="catalogCode")
    private List<DataDictionary> dataDictionaries;

}
