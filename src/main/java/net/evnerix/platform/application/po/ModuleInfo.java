/*
 * A JPA entity mapped to F_MODULE_INFO that stores one business module of an application, with
 * Lombok generating its accessors. Besides plain columns it holds a table design document in
 * tableDesignJson. extraReferenceTables reads that document's "tables" and "views" arrays to
 * collect ids. extraReferenceRelations turns its "relations" entries into MetaRelation objects,
 * using findTableId to resolve each end's design node id to a table id. Both public methods return
 * null when there is no design document, and otherwise a list that may be empty.
 */
package net.evnerix.platform.application.po;

import com.alibaba.fastjson2.JSONObject;
import com.centit.support.algorithm.BooleanBaseOpt;
import com.centit.support.algorithm.StringBaseOpt;
import com.centit.support.database.orm.GeneratorTime;
import com.centit.support.database.orm.GeneratorType;
import com.centit.support.database.orm.ValueGenerator;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.persistence.Basic;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.Id;
import jakarta.persistence.OrderBy;
import jakarta.persistence.Table;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import lombok.Data;

import net.evnerix.platform.resource.po.MetaRelation;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Strings;

@Data
@Entity
@Table(name = "F_MODULE_INFO")
@Schema(title = "业务模块")
public class ModuleInfo {
    /**
     * Filled by the UUID22 generator when the record is new, so callers need not set it before the
     * first save.
     */
    @Id
    @Column(name = "MODULE_ID")
    @Schema(title = "业务模块ID")
    @ValueGenerator(strategy = GeneratorType.UUID22, occasion = GeneratorTime.NEW)
    private String moduleId;

    @Column(name = "APPLICATION_ID")
    @Schema(title = "归属业务系统")
    private String applicationId;

    @Column(name = "PRE_MODULE_ID")
    @Schema(title = "上级业务模块")
    private String preModuleId;

    @Column(name = "MODULE_NAME")
    @Schema(title = "模块名称")
    private String moduleName;

    /**
     * New instances default to "O", so a module saved without an explicit type gets that type.
     */
    @Column(name = "MODULE_TYPE")
    @Schema(title = "模块类别 OCA", description = "业务类别 O:业务模块, C:通用模块, A:菜单模块（应用入口页面） " +
        "已废弃的类型 W:流程业务, S:实施业务")
    private String moduleType = "O";

    @Column(name = "PAGE_CODE")
    @Schema(title = "入口页面代码")
    private String pageCode;

    @Column(name = "IS_IN_TOOLBAR")
    @Schema(title = "是否放入工具栏, 是否是菜单")
    private String isInToolbar;

    @Column(name = "ORDER_IND")
    @Schema(title = "业务顺序", description = "这个顺序只需在同一个父业务下排序")
    @OrderBy
    private Long orderInd;

    @Column(name = "Icon_uri")
    @Schema(title = "图标uri", description = "图标uri")
    private String iconUri;

    /**
     * Lazily fetched, so loading a module list need not read this potentially long text until it
     * is accessed.
     */
    @Basic(fetch = FetchType.LAZY)
    @Column(name = "REQUIREMENT_DESC")
    @Schema(title = "业务需求描述 MD文件")
    private String requirementDesc;

    /**
     * The design document read by the methods below, which look under the keys "tables", "views"
     * and "relations".
     */
    @Basic(fetch = FetchType.LAZY)
    @Column(name = "TABLE_DESIGN_JSON")
    @Schema(title = "表结构设计")
    private JSONObject tableDesignJson;

    @Column(name = "MODULE_CONFIG")
    @Schema(title = "模块配置信息")
    private JSONObject moduleConfig;

    @Column(name = "MODULE_DESC")
    @Schema(title = "模块描述（备注）")
    private String moduleDesc;

    @Column(name = "CREATE_TIME")
    @Schema(title = "创建时间")
    private Date createTime;

    @Column(name = "creator")
    @Schema(title = "创建人")
    private String creator;

    @Column(name = "last_updator")
    @Schema(title = "更新人")
    private String lastUpdator;

    @Column(name = "LAST_UPDATE_TIME")
    @Schema(title = "更新时间")
    private Date lastUpdateTime;

    @Column(name = "SOURCE_ID")
    @Schema(title = "导入导出跟踪id")
    private String sourceId;

    // tableType containing 'T' collects table ids, containing 'V' collects view ids
    public List<String> extraReferenceTables(String tableType) {
        // Returns null rather than an empty list, so callers can tell "no design document" apart
        // from "a design with nothing of this kind".
        if (tableDesignJson == null) return null;
        List<String> tableIds = new ArrayList<>();
        // tableType must not be null. A value such as "TV" collects both kinds, tables first and
        // then views. For example, a design with two tables and one view yields three ids.
        if(tableType.indexOf('T')>=0) {
            List<Object> tables = tableDesignJson.getJSONArray("tables");
            if(tables != null) {
                for( Object table : tables) {
                    // Entries that are not JSON objects, or that have no "info" object, are
                    // skipped silently instead of failing.
                    if(table instanceof JSONObject) {
                        JSONObject tableInfo = ((JSONObject) table).getJSONObject("info");
                        if(tableInfo !=null) {
                            tableIds.add(StringBaseOpt.castObjectToString( tableInfo.get("tableId")));
                        }
                    }
                }
            }
        }
        if(tableType.indexOf('V')>=0){
            List<Object> views = tableDesignJson.getJSONArray("views");
            if(views != null) {
                for( Object view : views) {
                    if(view instanceof JSONObject) {
                        JSONObject viewInfo = ((JSONObject) view).getJSONObject("info");
                        if(viewInfo != null) {
                            tableIds.add(StringBaseOpt.castObjectToString( viewInfo.get("viewId")));
                        }
                    }
                }
            }
        }
        return  tableIds;
    }

    /**
     * Returns the tableId of the first table whose "extends.id" equals nodeId, compared
     * case-sensitively, or null if no table matches. It reads tableDesignJson without a null
     * check, so it relies on extraReferenceRelations having checked it first.
     */
    private String findTableId(String nodeId) {
        List<Object> tables = tableDesignJson.getJSONArray("tables");
        if(tables != null) {
            for (Object table : tables) {
                if (table instanceof JSONObject) {
                    JSONObject tableInfo = ((JSONObject) table).getJSONObject("info");
                    JSONObject extInfo = ((JSONObject) table).getJSONObject("extends");
                    if (tableInfo !=null && extInfo !=null && Strings.CS.equals(extInfo.getString("id"), nodeId)) {
                        return StringBaseOpt.castObjectToString(tableInfo.get("tableId"));
                    }
                }
            }
        }
        return null;
    }

    // builds metadata relations for the design relations marked syncToMetadata
    public List<MetaRelation> extraReferenceRelations() {
        if (tableDesignJson == null) return null;
        List<MetaRelation> relations = new ArrayList<>();
        List<Object> relJsons = tableDesignJson.getJSONArray("relations");
        if (relJsons != null) {
            for (Object rel : relJsons) {
                if (rel instanceof JSONObject) {
                    JSONObject relInfo = ((JSONObject) rel).getJSONObject("info");
                    JSONObject extInfo = ((JSONObject) rel).getJSONObject("extends");
                    // A relation needs both its "info" and its "extends" parts. Without either, it
                    // cannot be flagged or linked to tables.
                    if (relInfo == null || extInfo == null)
                        continue;
                    // A missing or unconvertible flag counts as false, so only relations
                    // explicitly marked for sync become MetaRelation objects.
                    boolean isSyncMeta = BooleanBaseOpt.castObjectToBoolean(relInfo.get("syncToMetadata"), false);
                    if (isSyncMeta) {
                        MetaRelation relation = new MetaRelation();
                        // The edge's target node is taken as the parent table and its source node
                        // as the child table. An end whose node matches no table leaves that table
                        // id null.
                        relation.setParentTableId(findTableId(
                            StringBaseOpt.castObjectToString(extInfo.get("targetNodeId"))));
                        relation.setChildTableId(findTableId(
                            StringBaseOpt.castObjectToString(extInfo.get("sourceNodeId"))));
                        relation.setRelationName(StringBaseOpt.castObjectToString(relInfo.get("relationName")));
                        relation.setRelationComment(StringBaseOpt.castObjectToString(relInfo.get("relationComment")));

                        // Each referenceColumns entry maps a parent column to a child column. For
                        // example, [{parentColumn:"ID", childColumn:"ORDER_ID"}] gives
                        // {"ID":"ORDER_ID"}. Pairs with either side blank are dropped, and a
                        // repeated parent column keeps only its last child column.
                        List<Object> detail = relInfo.getJSONArray("referenceColumns");
                        if (detail != null) {
                            JSONObject relationDetail = new JSONObject();
                            for (Object col : detail) {
                                if (col instanceof JSONObject) {
                                    String parentCol = StringBaseOpt.castObjectToString(
                                        ((JSONObject) col).get("parentColumn"));
                                    String childCol = StringBaseOpt.castObjectToString(
                                        ((JSONObject) col).get("childColumn"));
                                    if (StringUtils.isNotBlank(parentCol) && StringUtils.isNotBlank(childCol))
                                        relationDetail.put(parentCol, childCol);
                                }
                            }
                            // When referenceColumns is absent, the detail is left unset rather
                            // than set to an empty object.
                            relation.setRelationDetail(relationDetail);
                        }
                        relations.add(relation);
                    }
                }
            }
        }

        // The result keeps the order of the relations in the design array and contains only the
        // synced ones.
        return relations;
    }
}
