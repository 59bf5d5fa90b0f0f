/*
 * JPA entity for help documents that nest through parentDocId and are ordered by docOrder within a
 * level. It is also an Elasticsearch document in the "help_docs" index with three shards. Indexing
 * takes the id from obtainDocumentId and the body from toJSONObject. That body replaces the stored
 * rich text with plain text, or with the title when the rich text is blank. Keyword fields only
 * match whole values, while the title and content are ik_smart-analysed text that can be queried
 * and highlighted.
 */
package net.evnerix.platform.pm.po;

import com.alibaba.fastjson2.JSONObject;
import com.centit.search.annotation.ESField;
import com.centit.search.annotation.ESType;
import com.centit.search.document.ESDocument;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.persistence.Basic;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.Data;

import org.apache.commons.lang3.StringUtils;

@Entity
@Table(name = "F_HELP_DOC")
@Schema(title = "帮助文件信息")
@Data
@ESType(indexName = "help_docs", shards = 3)
public class HelpDoc implements ESDocument {

    /**
     * 文档ID
     */
    @Id
    @Column(name = "DOC_ID")
    @ESField(type = "keyword")
    @Schema(title = "文档ID", description = "文档ID")
    private String docId;

    /**
     * Stored as a keyword, so search filters by business system must give the full ID value.
     */
    @Column(name = "APPLICATION_ID")
    @ESField(type = "keyword")
    @Schema(title = "业务系统ID", description = "业务系统ID")
    private String applicationId;

    /**
     * 文档标题
     */
    @Column(name = "DOC_TITLE")
    @ESField(type = "text", query = true, highlight = true, analyzer = "ik_smart")
    @Schema(title = "文档标题", description = "文档标题")
    private String docTitle;

    /**
     * 上级文档
     */
    @Column(name = "PARENT_DOC_ID")
    @Schema(title = "上级文档", description = "上级文档")
    @ESField(type = "keyword")
    private String parentDocId;

    /**
     * 富文本 CLOB
     */
    @Column(name = "DOC_FILE")
    @ESField(type = "text", query = true, highlight = true, analyzer = "ik_smart")
    @Schema(title = "富文本 CLOB", description = "副文本 CLOB")
    @Basic(fetch = FetchType.LAZY)
    private String docFile; // 文件内容

    /**
     * 所属租户
     */
    @Column(name = "TOP_UNIT")
    @ESField(type = "keyword")
    @Schema(title = "所属租户")
    private String topUnit;

    /**
     * 模块，或者表
     */
    @Column(name = "MODULE_ID")
    @ESField(type = "keyword")
    @Schema(title = "模块，或者表", description = "模块，或者表")
    private String moduleId;

    /**
     * 归属人员 null， 他有管理权
     */
    @Column(name = "OWNER_USER")
    @Schema(title = "归属人员 null， 他有管理权", description = "归属人员 null， 他有管理权")
    private String ownerUser;

    /**
     * 是否开放编辑，默认为true
     */
    @Column(name = "OPEN_EDIT")
    @Schema(title = "是否开放编辑，默认为true", description = "是否开放编辑，默认为true")
    private Boolean openEdit;

    /**
     * 顺序ID， 在同一层级内排序
     */
    @Column(name = "doc_order")
    @Schema(title = "顺序ID， 在同一层级内排序")
    private Integer docOrder;

    /**
     * 编辑人员
     */
    @Column(name = "last_updator")
    @Schema(title = "编辑人员", description = "编辑人员")
    private String lastUpdator;

    /**
     * 编辑时间
     */
    @Column(name = "last_update_time")
    @Schema(title = "编辑时间", description = "编辑时间")
    private Date lastUpdateTime;

    /**
     * Turns rich-text HTML into plain text for indexing, and content must not be null. Example:
     * "<p>Hi<style>p{}</style></p>" becomes "Hi". Entities such as &nbsp; are left as they are.
     */
    private String filterTag(String content) {
        // The lazy [\s\S]*? also crosses line breaks and stops at the nearest closing tag. This
        // removes each style block on its own, together with its CSS text.
        String regEx_style = "<style[^>]*?>[\\s\\S]*?<\\/style>";
        String regEx_html = "<[^>]+>";
        // The style pass must run before the generic tag pass. Otherwise the tags would be
        // stripped first and the CSS rules would be left behind as indexed words. CASE_INSENSITIVE
        // lets it match <STYLE> too.
        Pattern p_style = Pattern.compile(regEx_style, Pattern.CASE_INSENSITIVE); // 定义style的正则表达式
        Matcher m_style = p_style.matcher(content);
        content = m_style.replaceAll(""); // 过滤style标签

        // The generic pattern removes any <...> but keeps the text between tags. A lone "<" with
        // no closing ">" is left in the output.
        Pattern p_html = Pattern.compile(regEx_html, Pattern.CASE_INSENSITIVE); // 定义HTML标签的正则表达式
        Matcher m_html = p_html.matcher(content);
        content = m_html.replaceAll(""); // 过滤html标签
        // Trimming drops the whitespace at the ends that removed tags leave behind.
        return content.trim(); // 返回文本字符串
    }

    @Override
    public String obtainDocumentId() {
        // Returns the primary key, so a search entry and its table row share one ID.
        return docId;
    }

    @Override
    public JSONObject toJSONObject() {
        // JSONObject.from serializes through the getters, so "docFile" first holds raw HTML and is
        // then overwritten below.
        JSONObject object = JSONObject.from(this);
        // A null, empty or whitespace-only docFile falls back to the title, which also keeps null
        // out of filterTag. Example: "   " is indexed as the title. "<p></p>" is not blank, so it
        // is indexed as "", not as the title.
        if (StringUtils.isNotBlank(this.getDocFile())) {
            object.put("docFile", filterTag(this.getDocFile()));
        } else {
            object.put("docFile", this.getDocTitle());
        }
        return object;
    }
}
