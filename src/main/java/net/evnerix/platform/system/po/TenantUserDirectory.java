/*
 * Maps one row of f_tenant_user_directory, describing a tenant's external user directory: its
 * type, address, login credentials, JSON protocol settings and default rank, station and role
 * codes. Lombok generates the accessors, and fetchUserPassword decodes the stored password.
 */
package net.evnerix.platform.system.po;

import com.alibaba.fastjson2.JSONObject;
import com.centit.support.database.orm.GeneratorTime;
import com.centit.support.database.orm.GeneratorType;
import com.centit.support.database.orm.ValueGenerator;
import com.centit.support.security.SecurityOptUtils;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import lombok.Data;

import java.util.Date;

@Data
@Entity
@Table(name = "f_tenant_user_directory")
@Schema(title = "租户用户目录")
public class TenantUserDirectory {

    @Id
    @Column(name = "directory_id")
    @Schema(title = "目录ID", description = "id")
    @ValueGenerator(strategy = GeneratorType.UUID22, occasion = GeneratorTime.NEW)
    private String directoryId;
    @Column(name = "directory_name")
    @Schema(title = "目录名称", description = "目录名称")
    private String directoryName;
    @Column(name = "top_unit")
    @Schema(title = "所属租户", description = "所属租户")
    private String topUnit;
    @Column(name = "directory_type")
    @Schema(title = "目录类型", description = "目录类型：LDAP / CAS / OIDC / SAML2。CAS/OIDC/SAML2 为企业单点登录，协议配置见 extProps")
    private String directoryType;
    @Column(name = "can_login")
    @Schema(title = "是否可用于登录", description = "是否可用于登录")
    private Boolean canLogin;
    
    @Column(name = "directory_url")
    @Schema(title = "LDAP服务地址", description = "目录地址")
    private String directoryUrl;
    
    @Column(name = "user_name")
    @Schema(title = "用户名", description = "登录LDAP的用户名，加密")
    private String userName;
    
    /**
     * The column holds the stored, encoded form that the Lombok getter returns as is; call
     * fetchUserPassword to get the usable password.
     */
    @Column(name = "user_pwd")
    @Schema(title = "密码", description = "登录LDAP的密码，加密")
    private String userPwd;

    /**
     * Decodes on every call with SecurityOptUtils.decodeSecurityString and keeps no decoded copy
     * in the object.
     */
    public String fetchUserPassword(){
        return SecurityOptUtils.decodeSecurityString(this.userPwd);
    }
    /**
     * json 扩展参数
     */
    @Column(name = "EXT_PROPS")
    @Schema(title = "扩展参数", description = "json 扩展参数")
    private JSONObject extProps;

    @Column(name = "default_rank")
    @Schema(title = "默认职务", description = "默认职务")
    private String defaultRank;

    @Column(name = "default_station")
    @Schema(title = "默认岗位", description = "默认岗位")
    private String defaultStation;

    @Column(name = "default_user_role")
    @Schema(title = "默认角色代码", description = "默认角色代码")
    private String defaultUserRole;

    /**
     * These audit columns have no value generator, so the code that saves the row must set them.
     */
    @Column(name = "last_update_time")
    @Schema(title = "最后修改时间")
    private Date lastUpdateTime;

    @Column(name = "last_updator")
    @Schema(title = "修改人员")
    private String lastUpdator;


}
