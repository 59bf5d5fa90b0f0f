/*
 * JPA entity for one user's entry in their conversation list: the row records who the other side
 * is and keeps a snapshot of the latest message plus an unread counter. Lombok generates
 * accessors, toString, and equals/hashCode over every field.
 */
package net.evnerix.platform.im.po;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.util.Date;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@EqualsAndHashCode
@ToString
@Entity
@Table(name = "f_im_conversation" )
@Schema(title = "IM会话记录表" , description = "IM历史会话记录表" )
public class ImConversation {

    @Id
    @Column(name = "USER_CODE")
    @Schema(title = "会话归属用户")
    private String userCode;


    @Id
    @Column(name = "CONVERSATION_TYPE")
    @Schema(title = "会话类型：C=私聊 G=群聊")
    private String conversationType;


    @Id
    @Column(name = "TARGET_ID")
    @Schema(title = "对方ID：对方 userCode 或 groupId")
    private String targetId;


    @Column(name = "TARGET_NAME")
    @Schema(title = "对方名称")
    private String targetName;


    @Column(name = "LAST_MSG_TIME")
    @Schema(title = "最后消息时间")
    private Date lastMsgTime;


    @Column(name = "LAST_MSG_TYPE")
    @Schema(title = "最后消息类型")
    private String lastMsgType;


    @Column(name = "LAST_MSG_CONTENT")
    @Schema(title = "最后消息内容")
    private String lastMsgContent;

    /**
     * A boxed Integer, so it can be null until a count is stored.
     */
    @Column(name = "UNREAD_COUNT")
    @Schema(title = "未读信息数量")
    private Integer unreadCount;


}
