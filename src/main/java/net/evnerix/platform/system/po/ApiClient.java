/*
 * Persistent record of a machine-to-machine API client in F_API_CLIENT. Each client ties together
 * one tenant, one application and one bound role, with a T/F status and create and update times.
 * The plain secret and its hash are handled separately: the secret is neither stored nor written
 * to JSON, and the hash is stored but also kept out of JSON output.
 */
package net.evnerix.platform.system.po;

import com.alibaba.fastjson2.annotation.JSONField;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;
import jakarta.persistence.Transient;

import java.util.Date;

import lombok.Data;

@Entity
@Data
@Table(name = "F_API_CLIENT")
@Schema(title = "M2M API客户端", description = "属于一个租户和一个应用，绑定一个角色，用 client_credentials 换取访问令牌")
public class ApiClient {

    @Id
    @Column(name = "CLIENT_ID")
    @Schema(title = "客户端ID")
    private String clientId;

    /**
     * 只在创建请求中出现，不保存
     */
    @Transient
    @JSONField(serialize = false)
    @Schema(title = "客户端密钥", description = "仅用于创建")
    private String clientSecret;

    @Column(name = "CLIENT_SECRET_HASH")
    @JSONField(serialize = false)
    @Schema(title = "客户端密钥的哈希值")
    private String clientSecretHash;

    @Column(name = "CLIENT_NAME")
    @Schema(title = "客户端名称")
    private String clientName;

    @Column(name = "CLIENT_DESC")
    @Schema(title = "说明")
    private String clientDesc;

    @Column(name = "TOP_UNIT")
    @Schema(title = "所属租户")
    private String topUnit;

    @Column(name = "APPLICATION_ID")
    @Schema(title = "所属应用")
    private String applicationId;

    /**
     * A single role code, so each client carries exactly one role.
     */
    @Column(name = "BOUND_ROLE_CODE")
    @Schema(title = "绑定的角色")
    private String boundRoleCode;

    @Column(name = "STATUS")
    @Schema(title = "状态", description = "T 启用、F 停用")
    private String status;

    @Column(name = "CREATE_TIME")
    @Schema(title = "创建时间")
    private Date createTime;

    @Column(name = "LAST_UPDATE_TIME")
    @Schema(title = "修改时间")
    private Date lastUpdateTime;
}
