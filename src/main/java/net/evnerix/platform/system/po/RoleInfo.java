/*
 * Persistent role definition in F_ROLE_INFO, scoped to a tenant and an application, with creator
 * and last-update audit columns. The role code is produced by the ORM's UUID22 generator on
 * insert, and the other columns are plain values set by callers; nothing in this class fills the
 * audit fields.
 */
package net.evnerix.platform.system.po;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.util.Date;

import lombok.Data;

import com.centit.support.database.orm.GeneratorTime;
import com.centit.support.database.orm.GeneratorType;
import com.centit.support.database.orm.ValueGenerator;

@Entity
@Data
@Table(name = "F_ROLE_INFO")
@Schema(title = "角色信息")
public class RoleInfo {

    /**
     * Generated on the NEW occasion, that is when the role is saved for the first time.
     */
    @Id
    @Column(name = "ROLE_CODE")
    @Schema(title = "角色代码")
    @ValueGenerator(strategy = GeneratorType.UUID22, occasion = GeneratorTime.NEW)
    private String roleCode;

    @Column(name = "ROLE_NAME")
    @Schema(title = "角色名称")
    private String roleName;

    /**
     * Decides the role's scope: S marks a system role, any other value a role inside one
     * application.
     */
    @Column(name = "ROLE_TYPE")
    @Schema(title = "角色类型", description = "S 系统角色，其他为应用内角色")
    private String roleType;

    @Column(name = "TOP_UNIT")
    @Schema(title = "租户")
    private String topUnit;

    @Column(name = "APPLICATION_ID")
    @Schema(title = "应用")
    private String applicationId;

    @Column(name = "ROLE_DESC")
    @Schema(title = "角色描述")
    private String roleDesc;

    @Column(name = "CREATOR")
    private String creator;

    @Column(name = "CREATE_TIME")
    private Date createTime;

    @Column(name = "LAST_UPDATOR")
    private String lastUpdator;

    @Column(name = "LAST_UPDATE_TIME")
    private Date lastUpdateTime;
}
