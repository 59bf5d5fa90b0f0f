/*
 * JPA entity for a chat group within a tenant, with the group's type, name, creator, notice and
 * soft-delete flag. Lombok @Data generates accessors, and equals/hashCode covers all fields. The
 * ID is generated only when a new row is created, while the other required columns must be filled
 * in by the caller before saving.
 */
package net.evnerix.platform.im.po;

import com.centit.support.database.orm.GeneratorTime;
import com.centit.support.database.orm.GeneratorType;
import com.centit.support.database.orm.ValueGenerator;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.util.Date;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode
@Entity
@Table(name = "f_im_group")
@Schema(title = "群聊组")
public class ImGroup {

    /**
     * Filled with a UUID22 value only on insert (GeneratorTime.NEW), so updates keep the existing
     * ID; the 32-character column also fits the unit and work-group codes used by ImGroupMember.
     */
    @Id
    @Column(name = "GROUP_ID", length = 32)
    @ValueGenerator(strategy = GeneratorType.UUID22, occasion = GeneratorTime.NEW)
    @Schema(title = "群ID")
    private String groupId;

    /**
     * 租户
     */
    @Column(name = "TOP_UNIT", length = 32, nullable = false)
    @Schema(title = "所属租户")
    private String topUnit;

    /**
     * 群类别 : W work Group 工作组群聊, U 组织架构群,  G Group 普通群
     */
    @Column(name = "GROUP_TYPE", length = 1, nullable = false)
    @Schema(title = "群类别", description = "W workGroup 工作组群不能删除，不能退出（用户成员在WorkGroup中维护），U 组织架构群 ,G Group 普通群")
    private String groupType;

    @Column(name = "GROUP_NAME", length = 100, nullable = false)
    @Schema(title = "群名称")
    private String groupName;
    /**
     * 创建人
     */
    @Column(name = "CREATOR", length = 32, nullable = false)
    @Schema(title = "创建人")
    private String creator;

    /**
     * Marked not null and has no generator here, so the caller must set it before the first
     * insert.
     */
    @Column(name = "CREATE_TIME", nullable = false)
    @Schema(title = "创建时间")
    private Date createTime;

    @Column(name = "GROUP_NOTICE", length = 1000)
    @Schema(title = "群公告", description = "群公告/群描述")
    private String groupNotice;
    /**
     * 群是否已经删除
     */
    @Column(name = "is_deleted")
    @Schema(title = "是否已删除")
    private Boolean isDeleted = false;

    /**
     * LAST_UPDATOR and LAST_UPDATE_TIME are nullable, so a group that has never been edited can
     * leave both empty.
     */
    @Column(name = "LAST_UPDATOR", length = 32)
    @Schema(title = "最后修改人")
    private String lastUpdator;

    @Column(name = "LAST_UPDATE_TIME")
    @Schema(title = "最后修改时间")
    private Date lastUpdateTime;
}
