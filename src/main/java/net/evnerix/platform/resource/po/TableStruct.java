/*
 * Stores a designed table as an entity row whose structure lives mainly in metadataJson, under the
 * keys "columns", "indexes", "viewSql" and "createSql". toTableInfo turns the scalar fields plus
 * the "columns" JSON into a MetaTable for one database type. buildCreateTableSql passes that
 * MetaTable to the DDL generator and appends index and comment statements, or writes a create view
 * statement when the type is "V". toTableJson and formMetaTableJson convert to and from a JSON
 * shape with a nested "tableInfo" object. copyMetaTable and setTableColumns write a MetaTable's
 * columns back into the JSON, and mapColumnsType adds a column type string to each column JSON in
 * place.
 */
package net.evnerix.platform.resource.po;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;
import com.alibaba.fastjson2.JSONReader;
import com.alibaba.fastjson2.annotation.JSONField;
import com.centit.support.algorithm.BooleanBaseOpt;
import com.centit.support.algorithm.NumberBaseOpt;
import com.centit.support.algorithm.StringBaseOpt;
import com.centit.support.database.ddl.GeneralDDLOperations;
import com.centit.support.database.metadata.SimpleTableField;
import com.centit.support.database.orm.GeneratorTime;
import com.centit.support.database.orm.GeneratorType;
import com.centit.support.database.orm.ValueGenerator;
import com.centit.support.database.utils.DBType;
import com.centit.support.database.utils.FieldType;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.persistence.Basic;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

import lombok.Data;

import net.evnerix.platform.resource.vo.TableIndexInfo;

import org.apache.commons.lang3.StringUtils;

/**
 * 表，记录业务构建的数据表元数据信息
 */
@Data
@Entity
@Table(name = "F_TABLE_STRUCT")
@Schema(title = "表结构设计")
public class TableStruct {
    /**
     * The ValueGenerator annotation asks for a UUID22 value when a new record is created, so
     * callers creating rows need not set this.
     */
    @Id
    @Column(name = "TABLE_ID")
    @Schema(title = "表ID", description = "表ID")
    @ValueGenerator( strategy = GeneratorType.UUID22, occasion = GeneratorTime.NEW)
    private String tableId;

    @Column(name = "service_id")
    @Schema(title = "数据库服务id")
    private String serviceId;

    /**
     * Starts as an empty object, but the setter can replace it with null, which is why several
     * methods below check for null before reading it.
     */
    @Basic(fetch = FetchType.LAZY)
    @Column(name = "COLUMN_FIELD_JSON")
    @Schema(title = "字段信息JSON", description = "字段信息JSON")
    private JSONObject metadataJson = new JSONObject();

    @Column(name = "TABLE_COMMENT")
    @Schema(title = "表描述", description = "表描述")
    private String tableComment;

    @Column(name = "TABLE_LABEL_NAME")
    @Schema(title = "表中文名", description = "表中文名")
    private String tableLabelName;

    @Column(name = "TABLE_NAME")
    @Schema(title = "表名", description = "表名")
    private String tableName;

    /**
     * Defaults to "T"; buildCreateTableSql treats "V" as a view and every other value as a table.
     */
    @Column(name = "TABLE_TYPE")
    @Schema(title = "表类别", description = "表类别")
    private String tableType = "T";

    @Column(name = "VIEW_SQL")
    @Schema(title = "试图select语句", description = "试图select语句")
    private String viewSql;

    @Column(name = "PUBLISH_STATUS")
    @Schema(title = "发布状态", description = "发布状态：新建 N 待发布 W、已发布 S")
    private String publishStatus;

    @Column(name = "last_updator")
    @Schema(title = "修改人", description = "修改人")
    private String lastUpdator;

    @Column(name = "LAST_UPDATE_TIME")
    @Schema(title = "最新更新时间", description = "最新更新时间")
    private Date lastUpdateTime;

    @Column(name = "SOURCE_ID")
    @Schema(title = "源头追踪ID-用于备份")
    private String sourceId;

    public String extraCreateSql() {
        return StringBaseOpt.castObjectToString(metadataJson.get("createSql"));
    }

    public void clearCreateSql() {
        metadataJson.remove("createSql");
    }

    public String extraViewSql() {
        return StringBaseOpt.castObjectToString(metadataJson.get("viewSql"));
    }

    /**
     * Returns null both when there is no metadata and when "indexes" is missing or empty. A
     * non-empty array whose entries are all non-objects yields an empty list instead.
     */
    public List<TableIndexInfo> fetchIndexes() {
        if(metadataJson == null) {
            return null;
        }
        JSONArray indexes = metadataJson.getJSONArray("indexes");
        if(indexes != null && !indexes.isEmpty()) {
            List<TableIndexInfo> tableIndexes = new ArrayList<>();
            for (Object obj : indexes) {
                // Entries that are not JSON objects are skipped silently rather than failing the
                // whole list.
                if (obj instanceof JSONObject indJson) {
                    TableIndexInfo ind = indJson.toJavaObject(TableIndexInfo.class, new JSONReader.Feature[0]);
                    tableIndexes.add(ind);
                }
            }
            return tableIndexes;
        }
        return null;
    }

    /**
     * tableName must be non-null because it is trimmed. Only the first six scalar fields are
     * copied; publishStatus, viewSql and the update fields are not.
     */
    public MetaTable toTableInfo(DBType dt) {
        MetaTable tableInfo = new MetaTable();
        tableInfo.setTableId(this.tableId);
        tableInfo.setTableName(this.tableName.trim());
        tableInfo.setTableLabelName(this.tableLabelName);
        tableInfo.setTableComment(this.tableComment);
        tableInfo.setServiceId(this.serviceId);
        tableInfo.setTableType(this.tableType);
        if(this.metadataJson != null) {
            Object columns = this.metadataJson.get("columns");
            // A JSONArray is a List, so stored columns pass here; any other shape under "columns"
            // yields a table with no columns.
            if(columns instanceof List) {
                for(Object col : (List) columns) {
                    if(col instanceof Map) {
                        MetaColumn column = new MetaColumn();
                        Map<String,Object> colMap = (Map) col;
                        column.setColumnName(StringBaseOpt.castObjectToString(colMap.get("columnName")));
                        column.setFieldLabelName(StringBaseOpt.castObjectToString(colMap.get("fieldLabelName")));
                        column.setColumnComment(StringBaseOpt.castObjectToString(colMap.get("columnComment")));
                        column.setMandatory(BooleanBaseOpt.castObjectToBoolean(colMap.get("mandatory"), false));
                        column.setFieldType(StringBaseOpt.castObjectToString(colMap.get("fieldType")));
                        // The JSON key "maxLength" becomes columnLength, and a missing or
                        // non-numeric value becomes 0, as do "scale" and "index".
                        column.setColumnLength(NumberBaseOpt.castObjectToInteger(colMap.get("maxLength"),0));
                        column.setPrimaryKey(BooleanBaseOpt.castObjectToBoolean(colMap.get("primaryKey"), false));
                        column.setDefaultValue(StringBaseOpt.castObjectToString(colMap.get("defaultValue")));
                        column.setScale(NumberBaseOpt.castObjectToInteger(colMap.get("scale"),0));
                        // Must run after setFieldType, since the database type is derived from the
                        // field type just read.
                        column.setColumnType(FieldType.mapToDatabaseType(column.getFieldType(), dt));
                        column.setColumnOrder(NumberBaseOpt.castObjectToInteger(colMap.get("index"),0));
                        // A column with a blank name is built but dropped, so it never reaches the
                        // generated DDL.
                        if(StringUtils.isNotBlank(column.getColumnName())) {
                            tableInfo.addColumn(column);
                        }
                    }
                }
            }
        }
        return tableInfo;
    }

    /**
     * deserialize = false stops fastjson from calling this setter while parsing JSON into a
     * TableStruct. Any existing "columns" entry is replaced by the serialized collection.
     */
    @JSONField(deserialize = false)
    @Schema(hidden = true)
    public void setTableColumns(Collection<MetaColumn> columns) {
        if(metadataJson == null) {
            metadataJson = new JSONObject();
        }
        metadataJson.put("columns", JSON.toJSON(columns));
    }

    /**
     * 返回数据表结构 JSON对象
     * @return 数据表结构 JSON对象
     */
    public JSONObject toTableJson() {
        // The getter returns the stored object, so adding "tableInfo" below also changes this
        // entity's metadata. When it is null, a fresh object is returned and nothing is stored.
        JSONObject jt = getMetadataJson();
        if(jt == null) {
            jt = new JSONObject();
        }
        // 添加 tableInfo 到 JSON
        JSONObject tableInfo = new JSONObject();
        tableInfo.put("tableId", this.getTableId());
        tableInfo.put("tableType", this.getTableType());
        tableInfo.put("tableName", this.getTableName());
        tableInfo.put("tableLabelName", this.getTableLabelName());
        tableInfo.put("tableComment", this.getTableComment());
        jt.put("tableInfo", tableInfo);
        return jt;
    }

    /**
     * Adds a size suffix only for varchar, varchar2, number, decimal, numeric and char, compared
     * without regard to case. Examples: varchar with maxLength 0 gives "varchar(64)"; number with
     * maxLength 10 and scale 2 gives "number(10,2)"; decimal with 0 and 0 gives "decimal(24)";
     * char with 0 gives "char(1)". A blank mapping gives "UNKNOWN".
     */
    protected String mapColumnType(SimpleTableField field, DBType dt){
        String columnType = FieldType.mapToDatabaseType(field.getFieldType(), dt);
        if(StringUtils.isBlank(columnType)){
            columnType = "UNKNOWN";
        }
        StringBuilder sbCreate = new StringBuilder(columnType);
        if("varchar".equalsIgnoreCase(columnType) ||"varchar2".equalsIgnoreCase(columnType)) {
            if(field.getMaxLength()>0)
                sbCreate.append("(").append(field.getMaxLength()).append(")");
            else
                sbCreate.append("(64)");
        } else if("number".equalsIgnoreCase(columnType) || "decimal".equalsIgnoreCase(columnType)
            || "numeric".equalsIgnoreCase(columnType)) {
            if (field.getMaxLength() > 0)
                sbCreate.append("(").append(field.getMaxLength());
            else
                sbCreate.append("(").append(24);

            // A scale of 0 or less is left out, giving a plain "(precision)".
            if (field.getScale() > 0)
                sbCreate.append(",").append(field.getScale());
            sbCreate.append(")");
        }else if("char".equalsIgnoreCase(columnType)){
            if(field.getMaxLength()>0)
                sbCreate.append("(").append(field.getMaxLength()).append(")");
            else
                sbCreate.append("(1)");
        }
        return sbCreate.toString();
    }

    /**
     * Changes each column JSON object in place by adding or overwriting "columnType". Only
     * fieldType, maxLength and scale are read; elements that are not JSON objects are left as they
     * are.
     */
    public void mapColumnsType(DBType dbtype) {
        if(this.metadataJson != null) {
            JSONArray columns = this.metadataJson.getJSONArray("columns");
            if(columns != null) {
                for(Object col : columns) {
                    if(col instanceof JSONObject) {
                        JSONObject colMap = (JSONObject) col;
                        SimpleTableField column = new SimpleTableField();
                        column.setFieldType(StringBaseOpt.castObjectToString(colMap.get("fieldType")));
                        column.setMaxLength(NumberBaseOpt.castObjectToInteger(colMap.get("maxLength"),0));
                        column.setScale(NumberBaseOpt.castObjectToInteger(colMap.get("scale"),0));
                        colMap.put("columnType", mapColumnType(column, dbtype));
                    }
                }
            }
        }
    }

    /**
     * The reverse of toTableJson. The table fields come from "tableInfo", and the top-level
     * "columns", "indexes" and "viewSql" move into a new metadata object. jt must be non-null.
     * serviceId and "createSql" are not read. Without "tableInfo", tableType stays "T"; with it
     * but lacking "tableType", the type becomes null.
     */
    public static TableStruct formMetaTableJson(JSONObject jt) {
        TableStruct ts = new TableStruct();
        JSONObject tableInfo = jt.getJSONObject("tableInfo");
        if(tableInfo != null) {
            ts.setTableId(tableInfo.getString("tableId"));
            ts.setTableType(tableInfo.getString("tableType"));
            ts.setTableName(tableInfo.getString("tableName"));
            ts.setTableLabelName(tableInfo.getString("tableLabelName"));
            ts.setTableComment(tableInfo.getString("tableComment"));
        }
        JSONObject metadataJson = new JSONObject();
        metadataJson.put("columns", jt.get("columns"));
        metadataJson.put("indexes", jt.get("indexes"));
        metadataJson.put("viewSql", jt.get("viewSql"));
        ts.setMetadataJson(metadataJson);
        return ts;
    }

    /**
     * 将从数据库中获取的表结构信息 MetaTable 复制到当前对象中，这里不复制索引信息
     */
    public void copyMetaTable(MetaTable metaTable) {
        // A null argument leaves this object unchanged.
        if (metaTable == null)
            return;

        this.setTableId(metaTable.getTableId());
        this.setServiceId(metaTable.getServiceId());
        this.setTableName(metaTable.getTableName());
        this.setTableLabelName(metaTable.getTableLabelName());
        this.setTableComment(metaTable.getTableComment());
        this.setTableType(metaTable.getTableType());
        this.setLastUpdator(metaTable.getLastUpdator());
        this.setLastUpdateTime(metaTable.getLastUpdateTime());

        // An empty or null column list keeps the existing "columns" JSON rather than clearing it.
        if (null != metaTable.getColumns() && !metaTable.getColumns().isEmpty()) {
            setTableColumns(metaTable.getColumns());
        }
    }

    /**
     * Statements are ended by ";" and separated by CRLF. The view branch takes its select text
     * from the "viewSql" key in the metadata, not from the viewSql field.
     */
    public String buildCreateTableSql(final DBType dbType) {
        StringBuilder sqlBuilder = new StringBuilder();
        if ("V".equals(this.getTableType())) { // 视图
            sqlBuilder.append("create view ")
                .append(this.getTableName())
                .append(" as \r\n  ")
                .append(this.extraViewSql()).append(";");
        } else {
            GeneralDDLOperations ddlOperations = GeneralDDLOperations.createDDLOperations(dbType);
            // Column types are resolved here for the target dbType, so the same entity can produce
            // DDL for different databases.
            MetaTable tableInfo = this.toTableInfo(dbType);
            sqlBuilder.append(ddlOperations.makeCreateTableSql(tableInfo, true)).append(";");
            List<TableIndexInfo> indexes = fetchIndexes();
            // Each index statement uses the table name as stored, while the create statement uses
            // the trimmed name from toTableInfo.
            if (indexes != null && !indexes.isEmpty()) {
                for (TableIndexInfo ind : indexes) {
                    sqlBuilder.append("\r\n")
                        .append(ind.buildCreateIndexSql(this.getTableName(), dbType))
                        .append(";");
                }
            }

            List<String> comments = ddlOperations.makeTableColumnComments(tableInfo, 1); // 包含字段注释
            // A blank line separates the comment statements from the create and index statements
            // above them.
            if (comments != null && !comments.isEmpty()) {
                sqlBuilder.append("\r\n");
                for (String comment : comments) {
                    sqlBuilder.append("\r\n").append(comment).append(";");
                }
            }
        }
        return sqlBuilder.toString();
    }
}
