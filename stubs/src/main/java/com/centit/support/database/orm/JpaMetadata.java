/*
 * Stand-in for com.centit.support.database.orm.JpaMetadata (outside library, not served by any
 * registry): reads a po class's jakarta.persistence annotations into a TableMapInfo.
 */
package com.centit.support.database.orm;

import jakarta.persistence.Basic;
import jakarta.persistence.Column;
import jakarta.persistence.FetchType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;
import jakarta.persistence.Transient;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Builds a class's column mapping once and caches it per class. Fields are read from the topmost
 * superclass down. Only non-static fields that have Column and lack Transient are mapped, and the
 * table takes Table's name or else the simple class name.
 */
public abstract class JpaMetadata {

    private static final Map<Class<?>, TableMapInfo> CACHE = new ConcurrentHashMap<>();

    public static TableMapInfo fetchTableMapInfo(Class<?> poClass) {
        return CACHE.computeIfAbsent(poClass, JpaMetadata::readTableMapInfo);
    }

    private static TableMapInfo readTableMapInfo(Class<?> poClass) {
        Table table = poClass.getAnnotation(Table.class);
        TableMapInfo info = new TableMapInfo(poClass, table != null ? table.name() : poClass.getSimpleName());
        List<Class<?>> hierarchy = new ArrayList<>();
        for (Class<?> c = poClass; c != null && c != Object.class; c = c.getSuperclass()) {
            hierarchy.add(c);
        }
        Collections.reverse(hierarchy);
        for (Class<?> c : hierarchy) {
            for (Field field : c.getDeclaredFields()) {
                Column column = field.getAnnotation(Column.class);
                if (column == null || Modifier.isStatic(field.getModifiers())
                    || field.isAnnotationPresent(Transient.class)) {
                    continue;
                }
                field.setAccessible(true);
                Basic basic = field.getAnnotation(Basic.class);
                info.addColumn(new TableMapInfo.ColumnInfo(field,
                    column.name().isEmpty() ? field.getName() : column.name(),
                    field.isAnnotationPresent(Id.class),
                    basic != null && basic.fetch() == FetchType.LAZY,
                    field.getAnnotation(ValueGenerator.class)));
            }
        }
        return info;
    }
}
