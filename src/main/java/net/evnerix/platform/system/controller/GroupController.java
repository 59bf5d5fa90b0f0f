/*
 * Exposes REST endpoints under /sys/group for listing, adding, updating, handing over and removing
 * work group members, with storage left to WorkGroupManager. Each write first reads the caller
 * from the session and checks their role in the target group through SecurityMetadata, either via
 * checkUserCanManageGroup or, for handover, by requiring the manager role directly. The tenant
 * code (topUnit) used in these checks comes from the request body for add, update and handover,
 * and from stored member records for delete and listing. Changes go to the operation log, by
 * annotation for body-based endpoints and by an explicit OperationLogCenter call on delete.
 */
package net.evnerix.platform.system.controller;

import com.centit.support.algorithm.DatetimeOpt;
import com.centit.support.common.ObjectException;
import com.centit.support.database.utils.PageDesc;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.servlet.http.HttpServletRequest;

import java.util.List;

import net.evnerix.platform.framework.certification.GroupRole;
import net.evnerix.platform.framework.certification.SecurityMetadata;
import net.evnerix.platform.framework.common.I18nSupport;
import net.evnerix.platform.framework.common.PageQueryResult;
import net.evnerix.platform.framework.common.WebOptUtils;
import net.evnerix.platform.framework.controller.BaseController;
import net.evnerix.platform.framework.controller.WrapUpResponseBody;
import net.evnerix.platform.framework.logbook.OperationLog;
import net.evnerix.platform.framework.logbook.OperationLogCenter;
import net.evnerix.platform.framework.logbook.RecordOperationLog;
import net.evnerix.platform.framework.session.SessionDataUtils;
import net.evnerix.platform.system.po.UserInfo;
import net.evnerix.platform.system.po.WorkGroup;
import net.evnerix.platform.system.service.WorkGroupManager;

import org.apache.commons.lang3.Strings;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;

@Tag(name = "用户组管理接口", description = "新建用户组，给用户组添加成员")
@Controller
@RequestMapping("/sys/group")
public class GroupController extends BaseController {

    @Autowired
    private WorkGroupManager workGroupManager;

    @Operation(summary = "查询工作组成员")
    @WrapUpResponseBody
    @GetMapping("/{groupId}")
    public PageQueryResult<WorkGroup> listMembers(@PathVariable String groupId,
                                                  HttpServletRequest request, PageDesc pageDesc) {
        List<WorkGroup> listMembers = workGroupManager.listMembers(groupId,pageDesc);
        // Tenant membership is asserted against the topUnit of the first returned member, so all
        // rows on the page are taken to share that tenant. When the page is null or empty, no
        // tenant check runs and the plain result is returned without the topUnit-aware variant.
        if(listMembers != null && !listMembers.isEmpty()){
            String topUnit = listMembers.get(0).getTopUnit();
            SecurityMetadata.assertTenantUser(topUnit,
                SessionDataUtils.getSessionUserCode(request));
            return PageQueryResult.createResultMapDict(topUnit, listMembers, pageDesc);
        }
        return PageQueryResult.createResult(listMembers, pageDesc);
    }

    /**
     * Throws a 403 ObjectException unless the user may manage the group, and returns normally
     * otherwise. A null role means the user is not in the group at all and gets the not-member
     * message. Any role other than manager, developer, tenantOwner or tenantAdmin gets permission
     * denied. The comparison is case-sensitive, so "Manager" is rejected.
     */
    private void checkUserCanManageGroup(String userCode, String topUnit, String groupId) {
        GroupRole roleAndParams = SecurityMetadata.getUserGroupRole(topUnit, userCode, groupId);
        if(roleAndParams == null) { // 操作非自己组的成员
            throw new ObjectException(403, I18nSupport.getMessage("error.403.not_workgroup_member"));
        }
        String roleCode = roleAndParams.getRoleCode();
        if(Strings.CS.equalsAny(roleCode,
            "manager", "developer",
            "tenantOwner", "tenantAdmin")){
            return;
        }
        throw new ObjectException(403, I18nSupport.getMessage("error.403.permission_denied"));
    }

    @Operation(summary = "新增工作组成员")
    @WrapUpResponseBody
    @PostMapping
    @RecordOperationLog(content = "添加工作组成员：{workGroup.userCode}",
        module = "workGroup", method = "addMember", topUnit = "workGroup.topUnit")
    public void createGroupMember(@RequestBody WorkGroup workGroup, HttpServletRequest request) {
        UserInfo currentUser = SessionDataUtils.getSessionUser(request);
        // The check uses topUnit and groupId taken from the request body, so the client must fill
        // them in for the right group to be checked.
        checkUserCanManageGroup(currentUser.getUserCode(), workGroup.getTopUnit(), workGroup.getGroupId());
        // Creator and creation time are set on the server after the check passes, replacing any
        // values sent in the body.
        workGroup.setCreator(currentUser.getUserCode());
        workGroup.setCreateTime(DatetimeOpt.currentUtilDate());
        workGroupManager.createGroupMember(workGroup);
    }

    @Operation(summary = "更新单个工作组成员")
    @WrapUpResponseBody
    @PutMapping
    @RecordOperationLog(content = "修改工作组成员：{workGroup.userCode}",
        module = "workGroup", method = "update", topUnit = "workGroup.topUnit")
    public void updateGroupMember(@RequestBody WorkGroup workGroup, HttpServletRequest request) {
        UserInfo currentUser = SessionDataUtils.getSessionUser(request);
        checkUserCanManageGroup(currentUser.getUserCode(), workGroup.getTopUnit(), workGroup.getGroupId());
        // Only the current leader may give the manager role to a member who does not hold it yet.
        if("manager".equals(workGroup.getRoleCode())) {
            // Example: a developer sends roleCode "manager" for a member stored as "developer";
            // the stored role is not manager and the caller's own role is not manager, so 403
            // follows. If the stored member already is manager, the update passes for any role
            // accepted by checkUserCanManageGroup.
            WorkGroup stored = workGroupManager.getMember(workGroup.getGroupId(), workGroup.getUserCode());
            if((stored == null || !"manager".equals(stored.getRoleCode()))
                && !"manager".equals(SecurityMetadata.getUserGroupRoleCode(workGroup.getTopUnit(),
                    currentUser.getUserCode(), workGroup.getGroupId()))) {
                throw new ObjectException(403, I18nSupport.getMessage("error.403.not_workgroup_leader"));
            }
        }
        workGroupManager.updateGroupMember(workGroup);
    }

    @Operation(summary = "转移项目组组长/项目经理")
    @PostMapping("/handover")
    @WrapUpResponseBody
    @RecordOperationLog(content = "转移工作组组长：{workGroup.userCode}",
        module = "workGroup", method = "handover", topUnit = "workGroup.topUnit")
    public void leaderHandOver(@RequestBody WorkGroup workGroup, HttpServletRequest request) {
        UserInfo currentUser = SessionDataUtils.getSessionUser(request);
        // Only the group's current manager may hand over; the wider set of roles accepted by
        // checkUserCanManageGroup is not enough here.
        String roleCode = SecurityMetadata.getUserGroupRoleCode(workGroup.getTopUnit(),
            currentUser.getUserCode(), workGroup.getGroupId());
        if(!"manager".equals(roleCode)){
            throw new ObjectException(403, I18nSupport.getMessage("error.403.not_workgroup_leader"));
        }
        // The target member is given the manager role whatever roleCode the body carried; the
        // caller's code and the role "developer" are then passed to the manager together with the
        // target.
        workGroup.setRoleCode("manager");
        workGroup.setCreator(currentUser.getUserCode());
        workGroupManager.leaderHandOver(workGroup, currentUser.getUserCode(), "developer");
    }

    @Operation(summary = "删除单个工作组成员")
    @DeleteMapping("/{groupId}/{userCode}")
    @WrapUpResponseBody
    public void deleteGroupMember(@PathVariable String groupId, @PathVariable String userCode,
                                  HttpServletRequest request) {
        UserInfo currentUser = SessionDataUtils.getSessionUser(request);
        // The member is loaded first because the path carries no tenant code; its topUnit feeds
        // both the permission check and the log entry. A missing member yields 404 before any
        // permission check runs.
        WorkGroup workGroup = workGroupManager.getMember(groupId, userCode);
        if(workGroup == null) {
            throw new ObjectException(404, I18nSupport.getMessage("error.404.not_found"));
        }

        checkUserCanManageGroup(currentUser.getUserCode(), workGroup.getTopUnit(), groupId);
        workGroupManager.deleteGroupMember(groupId, userCode);

        // Logged by hand after the delete rather than by annotation, since the tenant code is only
        // known from the loaded record; the entry records the caller, tenant, client address and
        // removed user.
        OperationLogCenter.log(OperationLog.create()
            .module("workGroup").method("removeMember").user(currentUser.getUserCode())
            .topUnit(workGroup.getTopUnit())
            .loginIp(WebOptUtils.getRequestAddr(request))
            .content("移除工作组成员：" + userCode)
        );
    }
}
