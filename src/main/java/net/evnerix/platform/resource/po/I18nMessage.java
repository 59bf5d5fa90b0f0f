/*
 * Stores the translated texts of one message key for one application in F_I18N_MESSAGE, with all
 * languages held together in a single JSON column.
 */
package net.evnerix.platform.resource.po;

import com.alibaba.fastjson2.JSONObject;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.util.Date;

import lombok.Data;

@Entity
@Data
@Table(name = "F_I18N_MESSAGE")
@Schema(title = "应用的国际化信息", description = "一个信息代码在各语言下的文本")
public class I18nMessage {

    /**
     * applicationId and msgKey together form the primary key, so each application has at most one
     * row per key.
     */
    @Id
    @Column(name = "APPLICATION_ID")
    @Schema(title = "应用ID")
    private String applicationId;

    @Id
    @Column(name = "MSG_KEY")
    @Schema(title = "信息代码")
    private String msgKey;

    /**
     * Adding a language changes this JSON value, not the number of rows.
     */
    @Column(name = "MSG_VALUE")
    @Schema(title = "各语言的文本", description = "语言代码到文本，如 {\"zh_CN\":\"保存\",\"en_US\":\"Save\"}")
    private JSONObject msgValue;

    @Column(name = "LAST_UPDATOR")
    @Schema(title = "更新人")
    private String lastUpdator;

    @Column(name = "LAST_UPDATE_TIME")
    @Schema(title = "更新时间")
    private Date lastUpdateTime;
}
