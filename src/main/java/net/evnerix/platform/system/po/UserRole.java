/*
 * JPA entity for table F_USER_ROLE, one row per user and role pair, tagged with a tenant and a
 * change note. The two key fields carry @DictionaryMap annotations naming userName and roleName.
 * The three-argument constructor fills only the key and tenant. The no-argument one exists for JPA
 * and Lombok use.
 */
package net.evnerix.platform.system.po;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.util.Date;

import lombok.Data;
import lombok.NoArgsConstructor;

import net.evnerix.platform.framework.dictionary.DictionaryMap;

@Entity
@Data
@NoArgsConstructor
@Table(name = "F_USER_ROLE")
@Schema(title = "用户角色")
public class UserRole {

    /**
     * userCode and roleCode together form the key, so a user holds a given role once.
     */
    @Id
    @Column(name = "USER_CODE")
    @Schema(title = "用户代码")
    @DictionaryMap(value = "userCode", fieldName = "userName")
    private String userCode;

    @Id
    @Column(name = "ROLE_CODE")
    @Schema(title = "角色代码")
    @DictionaryMap(value = "roleCode", fieldName = "roleName")
    private String roleCode;

    @Column(name = "TOP_UNIT")
    @Schema(title = "租户")
    private String topUnit;

    @Column(name = "CHANGE_DESC")
    @Schema(title = "变更说明")
    private String changeDesc;

    @Column(name = "CREATOR")
    private String creator;

    @Column(name = "CREATE_TIME")
    private Date createTime;

    /**
     * changeDesc, creator and createTime stay null here and must be set separately if the table
     * needs them.
     */
    public UserRole(String userCode, String roleCode, String topUnit) {
        this.userCode = userCode;
        this.roleCode = roleCode;
        this.topUnit = topUnit;
    }
}
