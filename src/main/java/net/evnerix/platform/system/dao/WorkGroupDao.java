/*
 * Data access for work-group membership rows keyed by group id and user code, each carrying a
 * role. Members are read and removed by that pair, listed by role, removed from every group of a
 * tenant by SQL, and leaderHandOver moves a role from one member to another.
 */
package net.evnerix.platform.system.dao;

import com.alibaba.fastjson2.JSONObject;
import com.centit.framework.jdbc.dao.BaseDaoImpl;
import com.centit.framework.jdbc.dao.DatabaseOptUtils;
import com.centit.support.algorithm.CollectionsOpt;
import com.centit.support.algorithm.DatetimeOpt;

import java.util.List;

import net.evnerix.platform.system.po.WorkGroup;

import org.springframework.stereotype.Repository;

/**
 * f_work_group DAO：工作组（租户、应用）成员及其角色
 */
@Repository("workGroupDao")
public class WorkGroupDao extends BaseDaoImpl<WorkGroup, JSONObject> {

    public WorkGroup getMember(String groupId, String userCode) {
        return super.getObjectById(CollectionsOpt.createHashMap("groupId", groupId, "userCode", userCode));
    }

    public void deleteMember(String groupId, String userCode) {
        super.deleteObjectById(CollectionsOpt.createHashMap("groupId", groupId, "userCode", userCode));
    }

    /** 从租户的所有工作组中删除用户 */
    public void deleteUserFromTenant(String topUnit, String userCode) {
        DatabaseOptUtils.doExecuteSql(this, "delete from f_work_group where TOP_UNIT = ? and user_code = ?",
            new Object[]{topUnit, userCode});
    }

    public List<WorkGroup> listMemberByRole(String groupId, String roleCode) {
        return super.listObjectsByProperties(CollectionsOpt.createHashMap("groupId", groupId, "roleCode", roleCode));
    }

    /**
     * 移交负责人：新负责人（不在组中时加入）取得原负责人 grantor 的角色，原负责人改为 replaceRole
     */
    public void leaderHandOver(WorkGroup newLeader, String grantor, String replaceRole) {
        // The old leader is read before anything is written so its role can be copied; if grantor
        // is not a member nothing is updated for it and newLeader keeps whatever role it already
        // carries.
        WorkGroup oldLeader = getMember(newLeader.getGroupId(), grantor);
        if (oldLeader != null) {
            newLeader.setRoleCode(oldLeader.getRoleCode());
            if (newLeader.getTopUnit() == null) {
                newLeader.setTopUnit(oldLeader.getTopUnit());
            }
            // The old leader stays in the group under replaceRole rather than being removed.
            oldLeader.setRoleCode(replaceRole);
            super.updateObject(oldLeader);
        }
        // Set only when missing, so a creation time the caller passes in is kept.
        if (newLeader.getCreateTime() == null) {
            newLeader.setCreateTime(DatetimeOpt.currentUtilDate());
        }
        // Merge inserts the new leader when it is not yet in the group and updates its row when it
        // is.
        super.mergeObject(newLeader);
    }
}
