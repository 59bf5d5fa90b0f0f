/*
 * Holder pairing a table's metadata with a list of related tables; Lombok supplies the accessors.
 */
package net.evnerix.platform.resource.vo;

import java.util.List;

import lombok.Data;

import net.evnerix.platform.resource.po.MetaTable;

/**
 * 一张表和它通过关联关系引用的子表
 */
@Data
public class MetaTableCascade {

    private MetaTable tableInfo;
    private List<MetaTable> relationTables;
}
