/*
 * JPA entity for table F_USER_BIND_INFO. It records which outside identifier (binding id) a user
 * has bound for a given binding type, with an optional public key and the bind time.
 */
package net.evnerix.platform.system.po;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.util.Date;

import lombok.Data;

@Entity
@Data
@Table(name = "F_USER_BIND_INFO")
@Schema(title = "用户绑定信息", description = "第三方账号（WX、DD、QQ、FS）、USB key（UK）和设备（PC、CP 等）的绑定")
public class UserBindInfo {

    @Id
    @Column(name = "USER_CODE")
    @Schema(title = "用户代码")
    private String userCode;

    @Id
    @Column(name = "INFO_TYPE")
    @Schema(title = "绑定类型")
    private String infoType;

    @Column(name = "BIND_ID")
    @Schema(title = "绑定标识")
    private String bindId;

    @Column(name = "PUBLIC_KEY")
    @Schema(title = "公钥")
    private String publicKey;

    @Column(name = "BIND_TIME")
    @Schema(title = "绑定时间")
    private Date bindTime;
}
