/*
 * Persistent record of a parent-to-child link between two registered tables. MetaTable loads every
 * link whose parentTableId equals its own tableId into its relations list. The metadata manager
 * evicts the parent table from the cache whenever a link is created, updated or deleted.
 */
package net.evnerix.platform.resource.po;

import com.alibaba.fastjson2.JSONObject;
import com.centit.support.database.orm.GeneratorTime;
import com.centit.support.database.orm.GeneratorType;
import com.centit.support.database.orm.ValueGenerator;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.util.Date;

import lombok.Data;

@Data
@Entity
@Table(name = "F_META_RELATION")
@Schema(title = "表关联关系")
public class MetaRelation {

    /**
     * The key is filled with a 22-character UUID only when the object is first saved, so a caller
     * creating a relation may leave it empty.
     */
    @Id
    @Column(name = "RELATION_ID")
    @Schema(title = "关联关系ID")
    @ValueGenerator(strategy = GeneratorType.UUID22, occasion = GeneratorTime.NEW)
    private String relationId;

    @Column(name = "PARENT_TABLE_ID")
    @Schema(title = "主表ID")
    private String parentTableId;

    @Column(name = "CHILD_TABLE_ID")
    @Schema(title = "从表ID")
    private String childTableId;

    @Column(name = "RELATION_NAME")
    @Schema(title = "关联名称")
    private String relationName;

    @Column(name = "RELATION_COMMENT")
    @Schema(title = "关联说明")
    private String relationComment;

    @Column(name = "RELATION_DETAIL")
    @Schema(title = "关联字段", description = "主表字段到从表字段的对应")
    private JSONObject relationDetail;

    @Column(name = "LAST_UPDATOR")
    private String lastUpdator;

    @Column(name = "LAST_UPDATE_TIME")
    private Date lastUpdateTime;
}
