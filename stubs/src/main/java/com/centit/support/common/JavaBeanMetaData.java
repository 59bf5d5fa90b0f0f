/*
 * Stand-in for com.centit.support.common.JavaBeanMetaData (outside library, not served by any
 * registry): makes a bean of one class from a map of property names to values (fastjson2 casts).
 */
package com.centit.support.common;

import com.alibaba.fastjson2.JSONObject;

import java.util.Map;

public class JavaBeanMetaData {

    private final Class<?> beanType;

    private JavaBeanMetaData(Class<?> beanType) {
        this.beanType = beanType;
    }

    public static JavaBeanMetaData createBeanMetaDataFromType(Class<?> beanType) {
        return new JavaBeanMetaData(beanType);
    }

    public Object createBeanObjectFromMap(Map<String, ?> properties) throws InstantiationException, IllegalAccessException {
        return new JSONObject(properties).to(beanType);
    }
}
