/*
 * Maps one push device registered for a user to a row of f_msg_push_device; it holds data only and
 * has no behaviour of its own.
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

/**
 * 用户消息推送设备
 */
@Getter
@Setter
@EqualsAndHashCode
@ToString
@Entity
@Table(name = "f_msg_push_device")
@Schema(title = "用户消息推送设备")
public class MsgPushDevice {
    /**
     * userCode and deviceId together form the key. A user may have many devices and one device id
     * may appear under several users, but each pair occurs only once.
     */
    @Id
    @Column(name = "user_code")
    @Schema( title = "用户代码")
    private String userCode;

    @Id
    @Column(name = "device_id")
    @Schema(title = "设备ID" )
    private String deviceId;

    @Column(name = "LAST_ACTIVITY_TIME")
    @Schema( title = "最后活跃时间" )
    private Date lastActivityTime;

    @Column(name = "device_type")
    @Schema( title = "设备类别", description = "Android / iOS / Harmony / iPadOS"  )
    private String deviceType;

    @Column(name = "device_name")
    @Schema( title = "设备名称" )
    private String deviceName;
}
