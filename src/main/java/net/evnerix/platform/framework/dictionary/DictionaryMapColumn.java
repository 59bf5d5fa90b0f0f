/*
 * One translation: the code field, the field that receives the name, and the catalog used.
 */
package net.evnerix.platform.framework.dictionary;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * 代码转名称的映射：fieldName 中的代码按字典 dictCatalog 翻译后放到 mapFieldName 中
 */
@Data
@AllArgsConstructor
public class DictionaryMapColumn {
    private String fieldName;
    private String mapFieldName;
    private String dictCatalog;
}
