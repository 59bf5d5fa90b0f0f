/*
 * Maps one chat message to a row of f_im_message and converts it to and from the framework
 * NoticeMessage. toNoticeMessage turns a stored message into a notice, packing its type, id and
 * raw extra params into the notice's ext params. fromNoticeMessage goes the other way for system
 * notices: buildExtraParams first turns the notice's extra-param string into a JSON object, then
 * the routing fields are added to it. The result is stored back as a JSON string in extraParams.
 */
package net.evnerix.platform.im.po;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONObject;
import com.centit.support.algorithm.DatetimeOpt;
import com.centit.support.algorithm.UuidOpt;
import com.centit.support.database.orm.GeneratorTime;
import com.centit.support.database.orm.GeneratorType;
import com.centit.support.database.orm.ValueGenerator;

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

import net.evnerix.platform.framework.notification.NoticeMessage;

import org.apache.commons.lang3.StringUtils;

/**
 * 即时消息
 */
@Getter
@Setter
@EqualsAndHashCode
@ToString
@Entity
@Table(name = "f_im_message")
@Schema(title = "聊天消息")
public class ImMessage {

    /**
     * The generator fills this only when the entity is new; fromNoticeMessage sets it explicitly
     * instead.
     */
    @Id
    @ValueGenerator(strategy = GeneratorType.UUID22, occasion = GeneratorTime.NEW)
    @Column(name = "MSG_ID", length = 32)
    @Schema(title = "消息ID")
    private String msgId;

    @Column(name = "MSG_TYPE", nullable = false, length = 1)
    @Schema(title = "消息类别", description = "C chat  G Group S 系统通知，E error， R 回执 O online  F offline  ")
    private String msgType;

    @Column(name = "GROUP_ID", length = 32)
    @Schema(title = "群ID", description = "群聊消息时必填，单聊时为空")
    private String groupId;

    @Column(name = "SENDER", nullable = false, length = 32)
    @Schema(title = "发送人")
    private String sender;

    @Column(name = "SENDER_NAME", length = 300)
    @Schema(title = "发送人名称")
    private String senderName;

    @Column(name = "RECEIVER", nullable = false, length = 32)
    @Schema(title = "接收人")
    private String receiver;

    @Column(name = "SEND_TIME", nullable = false)
    @Schema(title = "发送时间")
    private Date sendTime;

    @Column(name = "MSG_STATE", nullable = false, length = 1)
    @Schema(title = "阅读状态", description = "U 未读 R 已读")
    private String msgState;

    @Column(name = "READ_TIME")
    @Schema(title = "阅读时间", description = "阅读时间或者送达时间")
    private Date readTime;

    @Column(name = "CONTENT_TYPE", length = 32)
    @Schema(title = "消息内容类型 text文本 json数据 html页面 markdown富文本文档 form表单 image图片 file文件 video视频 audio音频 url连接 genPage一次性生成表单等")
    private String contentType;

    @Column(name = "CONTENT", length = 4000)
    @Schema(title = "消息内容")
    private String content;

    /**
     * Holds a JSON string. fromNoticeMessage always stores a JSON object here.
     */
    @Column(name = "EXTRA_PARAMS")
    @Schema(title = "扩展参数，只有发送系统通知时才有效， msgType = 'S'" )
    private String extraParams;


    /**
     * The message's own extraParams string is nested as plain text under the key extraParams, not
     * merged, so the result looks like {"msgType":..,"msgId":..,"extraParams":"<string>"}. The
     * subject puts the sender name in front, and shows null when senderName is unset. The tag
     * repeats msgId.
     */
    public NoticeMessage toNoticeMessage(){
        JSONObject extraParams = new JSONObject();
        extraParams.put("msgType", getMsgType());
        extraParams.put("msgId", getMsgId());
        extraParams.put("extraParams", getExtraParams());
        return NoticeMessage.create()
            .typeOf(getContentType())
            .subject(getSenderName() + " 给您发送了一条消息，请查看")
            .content(getContent())
            .tag(getMsgId())
            .topUnit("system")
            .module("IM")
            .method("sendMessage")
            .application("IM")
            .extParams(extraParams.toJSONString());
    }

    /**
     * Always returns an object the caller can add keys to. Blank input (null, empty or whitespace)
     * gives an empty object, and a JSON object string is returned as parsed. Any other JSON value,
     * such as "[1,2]" or "5", is kept as the original text under one key, giving
     * {"extraParams":"[1,2]"}.
     */
    public static JSONObject buildExtraParams(String extraParams) {
        if(StringUtils.isBlank(extraParams)){
            return new JSONObject();
        } else {
            Object obj = JSON.parse(extraParams);
            if(obj instanceof JSONObject extraJson){
                return extraJson;
            } else {
                JSONObject extraJson = new JSONObject();
                extraJson.put("extraParams", extraParams);
                return extraJson;
            }
        }
    }

    /**
     * Receiver and groupId are left unset, so the caller must fill receiver before saving, since
     * its column is non-null.
     */
    public static ImMessage fromNoticeMessage(NoticeMessage noticeMessage){
        ImMessage message = new ImMessage();
        message.setMsgId(UuidOpt.getUuidAsString22());
        // 固定为系统通知消息
        message.setMsgType("S");
        // 发送者为系统
        message.setSender("system");
        message.setSenderName("系统通知");
        message.setContent(noticeMessage.getMsgContent());
        message.setContentType(noticeMessage.getContentType());
        message.setSendTime(DatetimeOpt.currentUtilDate());
        // New system notices start unread (U), with no readTime.
        message.setMsgState("U");
        // The routing fields are put after parsing, so they replace any keys of the same name from
        // the notice's own extra params. For example, {"topUnit":"x","k":1} keeps k, but topUnit
        // becomes the notice's top unit.
        JSONObject extraParams = buildExtraParams(noticeMessage.getExtraParams());
        extraParams.put("topUnit", noticeMessage.getTopUnit());
        extraParams.put("moduleId", noticeMessage.getModuleId());
        extraParams.put("optMethod", noticeMessage.getOptMethod());
        extraParams.put("applicationId", noticeMessage.getApplicationId());
        extraParams.put("optTag", noticeMessage.getOptTag());
        message.setExtraParams(extraParams.toJSONString());
        return message;
    }
}
