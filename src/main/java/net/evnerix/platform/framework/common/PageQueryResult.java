/*
 * Bundles one page of rows with its PageDesc. createResultMapDict first converts the rows into a
 * JSONArray through DictionaryMapUtils and stores that array as the list, so it then holds JSON
 * objects rather than T instances; the casts only satisfy the generic signature.
 */
package net.evnerix.platform.framework.common;

import com.alibaba.fastjson2.JSONArray;
import com.centit.support.database.utils.PageDesc;

import java.util.List;

import lombok.Data;

import net.evnerix.platform.framework.dictionary.DictionaryMapUtils;

/**
 * 分页查询结果：objList 为当前页的数据，pageDesc 为分页信息（含总行数）
 */
@Data
public class PageQueryResult<T> {

    private List<T> objList;
    private PageDesc pageDesc;

    public static <T> PageQueryResult<T> createResult(List<T> objList, PageDesc pageDesc) {
        PageQueryResult<T> result = new PageQueryResult<>();
        result.setObjList(objList);
        result.setPageDesc(pageDesc);
        return result;
    }

    /**
     * JSONArray is itself a List of Object, so it is stored as is.
     */
    public static PageQueryResult<Object> createJSONArrayResult(JSONArray objList, PageDesc pageDesc) {
        return createResult(objList, pageDesc);
    }

    /**
     * 按 po 类上的 @DictionaryMap 注解，把代码翻译成名称后返回
     */
    @SuppressWarnings("unchecked")
    public static <T> PageQueryResult<T> createResultMapDict(String topUnit, List<T> objList, PageDesc pageDesc) {
        return (PageQueryResult<T>) createResult((List<Object>) (List<?>)
            DictionaryMapUtils.objectsToJSONArray(topUnit, objList), pageDesc);
    }
}
