/*
 * JPA entity for table f_verify_code that holds a random code, its send time and send parameters
 * under a verifyId, which the schema describes as a phone number or email address.
 */
package net.evnerix.platform.system.po;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.util.Date;

import lombok.Data;

@Data
@Entity
@Table(name = "f_verify_code")
@Schema(title = "验证码")
public class VerifyCode {

    @Id
    @Column(name = "VERIFY_ID")
    @Schema(title = "ID（手机号或者邮箱）")
    private String verifyId;

    @Column(name = "RAND_CODE")
    @Schema(title = "随机码")
    private String randCode;

    @Column(name = "SEND_TIME")
    @Schema(title = "发送时间")
    private Date sendTime;

    @Column(name = "SEND_PARAMS")
    @Schema(title = "发送参数")
    private String sendParams;
}
