/*
 * Maps one row of the dictionary table, keyed by catalog code plus data code, with Lombok
 * generating accessors. The value column can hold either plain text or a JSON object keyed by
 * language. getLocalDataValue parses that JSON lazily into a transient field and returns the entry
 * for a requested language, falling back to the zh_CN entry.
 */
package net.evnerix.platform.resource.po;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONObject;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;
import jakarta.persistence.Transient;

import java.util.Date;

/**
 * <h3>数据字典：存放一些常量数据</h3>
 * <p>数据字典:存放一些常量数据 比如出物提示信息，还有一些  代码与名称的对应表，比如  状态，角色名，头衔
 *  等等数据字典中的每个字段用户都可以根据自己的需要自解释其意义。
 * </p>
 * <p>类别代码:对数据的分类，属于一个类别的字段含义相同</p>
 */
@Entity
@Table(name="F_DATA_DICTIONARY")
@Schema(title="数据字典",description="数据字典：存放一些常量数据 比如出物提示信息，还有一些 代码与名称的对应表，比如 状态，角色名，头衔 " +
    "等等数据字典中的每个字段用户都可以根据自己的需要自解释其意义。")
@lombok.Data
public class DataDictionary {
    /**
     * Together with dataCode this forms the composite key, and entries within one catalog share
     * the same meaning.
     */
    @Id
    @Column(name="CATALOG_CODE")
    @Schema(title = "类别代码")
    private String catalogCode;
    @Id
    @Column(name="DATA_CODE")
    @Schema(title = "数据代码")
    private String dataCode;
    @Column(name="PARENT_CODE")
    @Schema(title = "附加代码",description = "树型字典的父类代码")
    private String parentCode;

    /** 字典排序字段 */
    @Column(name="EXTRA_CODE")
    @Schema(title = "附加代码2",description = "默认的排序字段")
    private String extraCode;

    @Column(name="DATA_STATUS")
    @Schema(title = "标志状态",description = "T 正常，F 已停用，用户可以自解释这个字段")
    private String dataStatus;

    @Column(name="DATA_VALUE")
    @Schema(title = "数据值")
    private String dataValue;

    /** U:用户 S：系统  G国标 */
    @Column(name="DATA_STYLE")
    @Schema(title = "属性",description ="F : 框架固有的 U:用户 S：系统  G国标")
    private String dataStyle;

    @Column(name="DATA_DESC")
    @Schema(title = "备注")
    private String dataDesc;

    /** 排序字段 */
    @Column(name="DATA_ORDER")
    @Schema(title = "数据排序",description = "排序字段")
    private Integer dataOrder;

    /** 数据最后修改时间 */
    @Column(name="LAST_UPDATE_TIME")
    @Schema(title = "最后修改时间")
    private Date lastUpdateTime;

    /**
     * 构造一个当前语言的数据值。 这样可以把国际化的
     * 动态信息记录到资源字段，并可以便捷的获取当前语言的消息
     */

    @Transient
    private JSONObject jsonData;
    public String getLocalDataValue(String lang){
        if ( dataValue == null )
            return null;

        // Parsing happens at most once per instance, and later calls reuse the parsed object held
        // in jsonData.
        if ( jsonData == null ){
            // Only text wrapped in braces is parsed, so any other value, such as "Active", comes
            // back unchanged whatever language is asked for.
            if ( dataValue.startsWith("{") && dataValue.endsWith("}")){
                jsonData = JSON.parseObject(dataValue);
            } else {
                return dataValue;
            }
        }

        String sRet = null;
        if ( jsonData != null ){
            // With value {"zh_CN":"正常","en_US":"Normal"}, lang "en_US" gives "Normal", while "fr"
            // or null gives "正常". If zh_CN is also absent, the result is null.
            if ( lang == null ){
                sRet = jsonData.getString("zh_CN");
            } else {
                sRet = jsonData.getString(lang);
                if ( sRet == null ){
                    sRet = jsonData.getString("zh_CN");
                }
            }
        }

        return sRet;
    }

}
