/*
 * JPA entity for one row of F_ONE_TIME_PAGE; Lombok @Data generates its accessors, equals,
 * hashCode and toString from all fields, and OneTimePageDao looks rows up by relEntityId or
 * creator and sets their acceptance column.
 */
package net.evnerix.platform.page.po;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.util.Date;

import lombok.Data;

/**
 * 一次性页面实体类
 */
@Data
@Entity
@Table(name = "F_ONE_TIME_PAGE")
@Schema(title = "生成式页面（一次性页面）", description = "Generative Page 生成式页面（一次性页面）")
public class OneTimePage {

    /**
     * String primary key; OneTimePageDao.markAccepted matches rows on this column.
     */
    @Id
    @Column(name = "page_id")
    @Schema(title = "页面ID")
    private String pageId;

    @Column(name = "top_unit")
    @Schema(title = "租户")
    private String topUnit;

    @Column(name = "REL_MSG_ID")
    @Schema(title = "关联消息")
    private String relMsgId;

    /**
     * OneTimePageDao.listByRelEntityId filters on this property.
     */
    @Column(name = "REL_ENTITY_ID")
    @Schema(title = "发起人", description = "发起人 userCode（个人助理=用户本人；群助手=群内发起人）")
    private String relEntityId;

    /**
     * markAccepted writes the literal 'T' to this column directly in SQL, outside this Boolean
     * field mapping.
     */
    @Column(name = "IS_ACCEPT")
    @Schema(title = "是否接受")
    private Boolean isAccept;

    @Column(name = "PAGE_TYPE")
    @Schema(title = "页面类别", description = "P 个人助理 G 群聊助手")
    private String pageType;

    @Column(name = "page_name")
    @Schema(title = "页面名称")
    private String pageName;

    @Column(name = "PAGE_CONTENT")
    @Schema(title = "页面内容")
    private String pageContent;

    @Column(name = "PAGE_DESC")
    @Schema(title = "页面描述")
    private String pageDesc;

    @Column(name = "create_TIME")
    @Schema(title = "生成时间")
    private Date createTime;

    /**
     * OneTimePageDao.listByCreator filters on this property, which is separate from relEntityId.
     */
    @Column(name = "CREATOR")
    @Schema(title = "生成人员")
    private String creator;
}
