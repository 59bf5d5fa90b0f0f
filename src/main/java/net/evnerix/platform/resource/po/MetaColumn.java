/*
 * Column metadata row in F_META_COLUMN that also serves as a TableField for the database
 * utilities. The stored wrapper fields may be null, and the interface methods at the end turn them
 * into primitives with defaults. The property name is derived from the column name and is not
 * stored.
 */
package net.evnerix.platform.resource.po;

import com.alibaba.fastjson2.JSONObject;
import com.centit.support.database.metadata.TableField;
import com.centit.support.database.utils.DBType;
import com.centit.support.database.utils.FieldType;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;
import jakarta.persistence.Transient;

import lombok.Data;

/**
 * 数据库中已发布的表的字段元数据
 */
@Data
@Entity
@Table(name = "F_META_COLUMN")
@Schema(title = "字段元数据")
public class MetaColumn implements TableField {

    /**
     * tableId and columnName together form the primary key.
     */
    @Id
    @Column(name = "TABLE_ID")
    @Schema(title = "表ID")
    private String tableId;

    @Id
    @Column(name = "COLUMN_NAME")
    @Schema(title = "字段名")
    private String columnName;

    @Column(name = "FIELD_LABEL_NAME")
    @Schema(title = "字段中文名")
    private String fieldLabelName;

    @Column(name = "COLUMN_COMMENT")
    @Schema(title = "字段描述")
    private String columnComment;

    @Column(name = "COLUMN_ORDER")
    @Schema(title = "显示顺序")
    private Integer columnOrder;

    /**
     * fieldType holds the logical type the platform uses, while columnType holds the physical
     * database type.
     */
    @Column(name = "FIELD_TYPE")
    @Schema(title = "字段类型", description = "string、integer、money、date、datetime、text 等")
    private String fieldType;

    @Column(name = "COLUMN_TYPE")
    @Schema(title = "数据库类型", description = "如 varchar")
    private String columnType;

    @Column(name = "COLUMN_LENGTH")
    @Schema(title = "长度")
    private Integer columnLength;

    @Column(name = "SCALE")
    @Schema(title = "小数位数")
    private Integer scale;

    @Column(name = "MANDATORY")
    @Schema(title = "必填")
    private Boolean mandatory;

    @Column(name = "PRIMARY_KEY")
    @Schema(title = "主键")
    private Boolean primaryKey;

    @Column(name = "DEFAULT_VALUE")
    @Schema(title = "默认值")
    private String defaultValue;

    @Column(name = "LAZY_FETCH")
    @Schema(title = "延迟加载")
    private Boolean lazyFetch;

    @Column(name = "REFERENCE_TYPE")
    @Schema(title = "引用类型", description = "0 没有，1 数据字典，2 JSON，3 SQL，Y 年份，M 月份")
    private String referenceType;

    @Column(name = "REFERENCE_DATA")
    @Schema(title = "引用数据")
    private String referenceData;

    @Column(name = "CHECK_RULE_ID")
    @Schema(title = "校验规则")
    private String checkRuleId;

    @Column(name = "CHECK_RULE_PARAMS")
    @Schema(title = "校验规则参数")
    private JSONObject checkRuleParams;

    @Column(name = "AUTO_CREATE_RULE")
    @Schema(title = "自动生成规则", description = "A 自动增长")
    private String autoCreateRule;

    @Column(name = "AUTO_CREATE_PARAM")
    @Schema(title = "自动生成参数")
    private String autoCreateParam;

    @Column(name = "AUTO_CREATE_CONDITION")
    @Schema(title = "自动生成条件")
    private String autoCreateCondition;

    @Column(name = "SENSITIVE_TYPE")
    @Schema(title = "脱敏类型")
    private String sensitiveType;

    /**
     * Transient, so it is never read from or written to the table; it stays null unless a caller
     * sets it.
     */
    @Transient
    @Schema(hidden = true)
    private DBType databaseType;

    @Override
    public String getPropertyName() {
        // Derived from columnName by FieldType.mapPropName on each call and not stored.
        return FieldType.mapPropName(columnName);
    }

    @Override
    public int getMaxLength() {
        // A missing length reads as 0.
        return columnLength == null ? 0 : columnLength;
    }

    @Override
    public int getScale() {
        // Declaring getScale with an int result stops Lombok from generating its Integer getter,
        // so scale can only be read through this method, with null read as 0.
        return scale == null ? 0 : scale;
    }

    @Override
    public boolean isMandatory() {
        // Null counts as false; Lombok still generates getMandatory, which can return null.
        return mandatory != null && mandatory;
    }

    @Override
    public boolean isPrimaryKey() {
        // Same null-as-false rule as isMandatory.
        return primaryKey != null && primaryKey;
    }
}
