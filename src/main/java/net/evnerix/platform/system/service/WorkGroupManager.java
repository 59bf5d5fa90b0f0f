/*
 * Declares work group membership operations keyed by unit code and user code: reading, creating,
 * updating and deleting members, handing leadership to another user in a top unit, and listing
 * members paged or by role.
 */
package net.evnerix.platform.system.service;

import com.centit.support.database.utils.PageDesc;

import java.util.List;

import net.evnerix.platform.system.po.WorkGroup;

public interface WorkGroupManager {

    WorkGroup getMember(String unitCode, String userCode);
    void createGroupMember(WorkGroup member);
    void updateGroupMember(WorkGroup member);
    void leaderHandOver(WorkGroup leader, String topUnit, String userCode);
    void deleteGroupMember(String unitCode, String userCode);
    List<WorkGroup> listMembers(String unitCode, PageDesc pageDesc);
    List<WorkGroup> listMembersByRole(String unitCode, String roleCode);

}
