/*
 * Holds the metadata of one published table or view of a registered database, with its columns and
 * the relations in which it is the parent. Columns are matched by name without regard to case,
 * both when they are added and when they are looked up. The column list drives key detection and
 * the text summary. The sync service fills the columns, then calls makeTableSummary and saves only
 * the summary field.
 */
package net.evnerix.platform.resource.po;

import com.centit.support.database.metadata.TableInfo;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.OneToMany;
import jakarta.persistence.Table;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import lombok.Data;

import org.apache.commons.lang3.StringUtils;

/**
 * 数据库中已发布的表（或视图）的元数据
 */
@Data
@Entity
@Table(name = "F_META_TABLE")
@Schema(title = "表元数据")
public class MetaTable implements TableInfo {

    @Id
    @Column(name = "TABLE_ID")
    @Schema(title = "表ID")
    private String tableId;

    @Column(name = "SERVICE_ID")
    @Schema(title = "数据库资源ID")
    private String serviceId;

    @Column(name = "TABLE_NAME")
    @Schema(title = "表名")
    private String tableName;

    @Column(name = "TABLE_LABEL_NAME")
    @Schema(title = "表中文名")
    private String tableLabelName;

    @Column(name = "TABLE_COMMENT")
    @Schema(title = "表描述")
    private String tableComment;

    @Column(name = "TABLE_TYPE")
    @Schema(title = "表类别", description = "T 表，V 视图")
    private String tableType;

    @Column(name = "FULLTEXT_SEARCH")
    @Schema(title = "全文检索", description = "T/F")
    private String fulltextSearch;

    @Column(name = "WRITE_OPT_LOG")
    @Schema(title = "记录操作日志", description = "T/F")
    private String writeOptLog;

    @Column(name = "DELETE_TAG_FIELD")
    @Schema(title = "逻辑删除标记字段")
    private String deleteTagField;

    @Column(name = "CHECK_VERSION_FIELD")
    @Schema(title = "版本校验字段")
    private String checkVersionField;

    @Column(name = "TABLE_SUMMARY")
    @Schema(title = "表摘要", description = "表名、中文名和字段，供 AI 选表")
    private String tableSummary;

    @Column(name = "RECORDER")
    @Schema(title = "更新人")
    private String lastUpdator;

    @Column(name = "RECORD_DATE")
    @Schema(title = "更新时间")
    private Date lastUpdateTime;

    /**
     * Starts as an empty list so that addColumn and the summary work on a new, unsaved table.
     */
    @OneToMany(targetEntity = MetaColumn.class, fetch = FetchType.LAZY)
    @JoinColumn(name = "tableId", referencedColumnName = "tableId")
    private List<MetaColumn> columns = new ArrayList<>();

    /**
     * Left null until loaded, because the metadata cache tests for null to decide whether the
     * relations still need fetching.
     */
    @OneToMany(targetEntity = MetaRelation.class, fetch = FetchType.LAZY)
    @JoinColumn(name = "parentTableId", referencedColumnName = "tableId")
    private List<MetaRelation> relations;

    /** 加入字段，同名（不分大小写）的字段被替换；字段记为本表的字段 */
    public void addColumn(MetaColumn column) {
        // The table id is copied onto the column, so it must be set on the table before any column
        // is added.
        column.setTableId(tableId);
        // Replacing rather than appending keeps one entry per name: adding ID after id leaves only
        // the new one.
        columns.removeIf(col -> StringUtils.equalsIgnoreCase(col.getColumnName(), column.getColumnName()));
        columns.add(column);
    }

    @Override
    public MetaColumn findFieldByColumn(String columnName) {
        // Returns the first case-insensitive match, or null when no column has that name.
        return columns.stream().filter(col -> StringUtils.equalsIgnoreCase(col.getColumnName(), columnName))
            .findFirst().orElse(null);
    }

    /** 数据库生成值的主键：自动增长（生成规则 A）的主键字段，没有时为 null */
    public MetaColumn fetchGeneratedKey() {
        // Only a primary-key column whose auto-create rule is exactly A qualifies; when several
        // qualify, the first in list order is returned.
        return columns.stream().filter(col -> col.isPrimaryKey() && "A".equals(col.getAutoCreateRule()))
            .findFirst().orElse(null);
    }

    public boolean hasGeneratedKeys() {
        return fetchGeneratedKey() != null;
    }

    /** 表摘要：表名(中文名)：字段名(中文名), ... */
    public void makeTableSummary() {
        // For table ORDERS labelled Orders, with columns ID labelled Id and NOTE with no label,
        // this yields ORDERS(Orders)：ID(Id), NOTE(). A missing label becomes an empty pair of
        // brackets, and with no columns nothing follows the colon.
        tableSummary = tableName + "(" + StringUtils.defaultString(tableLabelName) + ")："
            + columns.stream().map(col -> col.getColumnName() + "(" + StringUtils.defaultString(col.getFieldLabelName()) + ")")
            .collect(Collectors.joining(", "));
    }
}
