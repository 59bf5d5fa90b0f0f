/*
 * JPA entity linking one user to one chat group, with the user's role, alias, memo, join time and
 * read position. The two static factories build members from a work-group membership or an
 * organization-unit membership.
 */
package net.evnerix.platform.im.po;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.util.Date;

import lombok.Data;
import lombok.EqualsAndHashCode;

import net.evnerix.platform.system.po.UserUnit;
import net.evnerix.platform.system.po.WorkGroup;

import org.apache.commons.lang3.Strings;

@Data
@EqualsAndHashCode
@Entity
@Table(name = "f_im_group_member")
@Schema(title = "群聊成员")
public class ImGroupMember {

    /**
     * GROUP_ID and USER_CODE together form the key, so a user appears at most once in each group.
     */
    @Id
    @Column(name = "GROUP_ID", nullable = false, length = 32)
    @Schema(title = "群组ID")
    private String groupId;

    @Id
    @Column(name = "USER_CODE", nullable = false, length = 32)
    @Schema(title = "群成员")
    private String userCode;

    @Column(name = "GROUP_MEMO", length = 200)
    @Schema(title = "用户对群的备注")
    private String groupMemo;

    @Column(name = "ROLE_CODE")
    @Schema(title = "角色" , description = "角色: O : owner , M : master, U : user")
    private String roleCode;

    @Column(name = "GROUP_ALIAS", length = 100)
    @Schema(title = "用户在群中的昵称")
    private String groupAlias;

    @Column(name = "JOIN_TIME", nullable = false)
    @Schema(title = "用户加入时间")
    private Date joinTime;

    @Column(name = "LAST_READ_TIME")
    @Schema(title = "最后阅读时间")
    private Date lastReadTime;

    public static ImGroupMember from(WorkGroup workGroup){
        ImGroupMember groupMember = new ImGroupMember();
        groupMember.setGroupId(workGroup.getGroupId());
        groupMember.setUserCode(workGroup.getUserCode());
        groupMember.setGroupMemo(workGroup.getAuthDesc());
        // The check is case-sensitive, so only these three exact codes become M (master). Any
        // other code, including null, becomes U. For example, "Manager" maps to U.
        if(Strings.CS.equalsAny(workGroup.getRoleCode(),"tenantOwner","tenantAdmin","manager"))
            groupMember.setRoleCode("M");
        else
            groupMember.setRoleCode("U");
        // JOIN_TIME is not null, so a work group without a createTime gives a member that cannot
        // be saved as built.
        groupMember.setJoinTime(workGroup.getCreateTime());
        return groupMember;
    }

    /**
     * The unit code is used directly as the group ID, so this works only for a group whose groupId
     * equals the unit code.
     */
    public static ImGroupMember from(UserUnit userUnit){
        ImGroupMember groupMember = new ImGroupMember();
        groupMember.setGroupId(userUnit.getUnitCode());
        groupMember.setUserCode(userUnit.getUserCode());
        groupMember.setGroupMemo(userUnit.getRankMemo());
        // Unit membership carries no role information, so every member made this way is U.
        groupMember.setRoleCode("U");
        // There is no join date on the unit membership, so the last update time of that link is
        // used as the join time.
        groupMember.setJoinTime(userUnit.getLastUpdateTime());
        return groupMember;
    }
}
