package net.evnerix.platform.im.controller;

import com.alibaba.fastjson2.JSONObject;
import com.centit.support.common.ObjectException;
import com.centit.support.database.utils.PageDesc;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.servlet.http.HttpServletRequest;

import java.util.List;

import net.evnerix.platform.framework.certification.CertificateFilter;
import net.evnerix.platform.framework.common.I18nSupport;
import net.evnerix.platform.framework.common.PageQueryResult;
import net.evnerix.platform.framework.common.WebOptUtils;
import net.evnerix.platform.framework.controller.BaseController;
import net.evnerix.platform.framework.controller.WrapUpResponseBody;
import net.evnerix.platform.framework.logbook.OperationLog;
import net.evnerix.platform.framework.logbook.OperationLogCenter;
import net.evnerix.platform.framework.logbook.RecordOperationLog;
import net.evnerix.platform.framework.session.SessionDataUtils;
import net.evnerix.platform.im.po.ImGroup;
import net.evnerix.platform.im.po.ImGroupMember;
import net.evnerix.platform.im.service.ImGroupManager;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;

/**
 * 群组管理 API
 */
@Tag(name = "即时通讯群管理", description = "提供即时通讯的REST API，群组管理")
@Controller
@RequestMapping("/im/group")
public class ImGroupController extends BaseController {

    @Autowired
    private ImGroupManager imGroupManager;

    @Operation(summary = "创建群组")
    @PostMapping
    @WrapUpResponseBody
    @CertificateFilter(topUnit = "group.topUnit")
    @RecordOperationLog(
        content = "创建群组：{group.groupName}",
        module = "im",
        method = "create",
        topUnit = "group.topUnit"
    )
    public ImGroup createGroup(
            @RequestBody ImGroup group,
            HttpServletRequest request) {

        String currentUser = SessionDataUtils.getSessionUserCode(request);
        group.setCreator(currentUser);
        
        if (StringUtils.isBlank(group.getGroupName())) {
            throw new ObjectException(611, I18nSupport.getMessage("error.611.im_group_name_required"));
        }
        group.setGroupType("G");
        
        return imGroupManager.createGroup(group);
    }

    @Operation(summary = "更新群组信息")
    @PutMapping("/{groupId}")
    @WrapUpResponseBody
    @CertificateFilter(topUnit = "group.topUnit")
    @RecordOperationLog(
        content = "修改群组：{groupId}",
        module = "im",
        method = "update",
        topUnit = "group.topUnit"
    )
    public void updateGroup(
            @PathVariable String groupId,
            @RequestBody ImGroup group,
            HttpServletRequest request) {

        String currentUser = SessionDataUtils.getSessionUserCode(request);
        
        if (!imGroupManager.isGroupAdmin(groupId, currentUser)) {
            throw new ObjectException(611, I18nSupport.getMessage("error.611.im_only_owner_can_modify"));
        }
        
        group.setGroupId(groupId);
        group.setLastUpdator(currentUser);
        imGroupManager.updateGroup(group);
    }

    @Operation(summary = "删除群组")
    @DeleteMapping("/{groupId}")
    @WrapUpResponseBody
    @CertificateFilter
    public void deleteGroup(@PathVariable String groupId, HttpServletRequest request) {
        String currentUser = SessionDataUtils.getSessionUserCode(request);
        
        // 获取群组信息以记录运维日志
        ImGroup group = imGroupManager.getGroupById(groupId);
        OperationLogCenter.log(OperationLog.create()
            .module("im")
            .method("delete")
            .user(currentUser)
            .topUnit(group != null ? group.getTopUnit() : null)
            .loginIp(WebOptUtils.getRequestAddr(request))
            .content("删除群组：" + groupId));
        
        imGroupManager.deleteGroup(groupId, currentUser);
    }

    @Operation(summary = "获取群组信息")
    @GetMapping("/{groupId}")
    @WrapUpResponseBody
    @CertificateFilter
    public ImGroup getGroup(@PathVariable String groupId, HttpServletRequest request) {
        String currentUser = SessionDataUtils.getSessionUserCode(request);
        
        if (!imGroupManager.isGroupMember(groupId, currentUser)) {
            throw new ObjectException(611, I18nSupport.getMessage("error.611.im_not_member_view_group"));
        }
        
        return imGroupManager.getGroupById(groupId);
    }

    @Operation(summary = "获取我加入的群组列表")
    @GetMapping("/my")
    @WrapUpResponseBody
    @CertificateFilter
    public List<ImGroup> listMyGroups(@RequestParam String topUnit, @RequestParam String groupType, HttpServletRequest request) {
        String currentUser = SessionDataUtils.getSessionUserCode(request);
        return imGroupManager.listUserGroups(groupType, topUnit, currentUser);
    }

    @Operation(summary = "搜索群组")
    @GetMapping("/search")
    @WrapUpResponseBody
    @CertificateFilter
    public PageQueryResult<ImGroup> searchGroups(@RequestParam String topUnit, @RequestParam String groupName, PageDesc pageDesc) {
        List<ImGroup> groups = imGroupManager.searchGroups(groupName, topUnit, pageDesc);
        return PageQueryResult.createResult(groups, pageDesc);
    }

    @Operation(summary = "添加群成员")
    @PostMapping("/{groupId}/members")
    @WrapUpResponseBody
    @CertificateFilter
    public ImGroupMember addGroupMember(
            @PathVariable String groupId,
            @RequestBody JSONObject requestBody,
            HttpServletRequest request) {

        String currentUser = SessionDataUtils.getSessionUserCode(request);
        
        String userCode = requestBody.getString("userCode");
        String groupAlias = requestBody.getString("groupAlias");
        
        if (!imGroupManager.isGroupMember(groupId, currentUser)) {
            throw new ObjectException(611, I18nSupport.getMessage("error.611.im_only_member_can_add"));
        }
        
        // 使用前端传入的群昵称
        // A member added here is a regular member ("U"); the role is not taken from the request.
        ImGroupMember result = imGroupManager.addGroupMember(groupId, userCode, currentUser, "U");
        result.setGroupAlias(groupAlias);
        imGroupManager.updateGroupMember(result);
        
        // 记录运维日志
        ImGroup group = imGroupManager.getGroupById(groupId);
        OperationLogCenter.log(OperationLog.create()
            .module("im")
            .method("addMember")
            .user(currentUser)
            .topUnit(group != null ? group.getTopUnit() : null)
            .loginIp(WebOptUtils.getRequestAddr(request))
            .content("添加群成员：" + groupId));
        
        return result;
    }

    @Operation(summary = "批量添加群成员")
    @PostMapping("/{groupId}/members/batch")
    @WrapUpResponseBody
    @CertificateFilter
    public List<ImGroupMember> addGroupMembers(
            @PathVariable String groupId,
            @RequestBody JSONObject requestBody,
            HttpServletRequest request) {

        String currentUser = SessionDataUtils.getSessionUserCode(request);
        
        List<String> userCodes = requestBody.getList("userCodes", String.class);
        
        if (!imGroupManager.isGroupAdmin(groupId, currentUser)) {
            throw new ObjectException(611, I18nSupport.getMessage("error.611.im_only_owner_can_add"));
        }
        
        return imGroupManager.addGroupMembers(groupId, userCodes, currentUser);
    }

    @Operation(summary = "移除群成员")
    @DeleteMapping("/{groupId}/members/{userCode}")
    @WrapUpResponseBody
    @CertificateFilter
    public void removeGroupMember(
            @PathVariable String groupId,
            @PathVariable String userCode,
            HttpServletRequest request) {

        String currentUser = SessionDataUtils.getSessionUserCode(request);

        // 记录运维日志
        ImGroup group = imGroupManager.getGroupById(groupId);
        OperationLogCenter.log(OperationLog.create()
            .module("im")
            .method("removeMember")
            .user(currentUser)
            .topUnit(group != null ? group.getTopUnit() : null)
            .loginIp(WebOptUtils.getRequestAddr(request))
            .content("移除群成员：" + userCode + "，群组：" + groupId));

        imGroupManager.removeGroupMember(groupId, userCode, currentUser);
    }

    @Operation(summary = "退出群组")
    @PostMapping("/{groupId}/leave")
    @WrapUpResponseBody
    @CertificateFilter
    public void leaveGroup(@PathVariable String groupId, HttpServletRequest request) {
        String currentUser = SessionDataUtils.getSessionUserCode(request);
        imGroupManager.leaveGroup(groupId, currentUser);
    }

    @Operation(summary = "获取群成员列表")
    @GetMapping("/{groupId}/members")
    @WrapUpResponseBody
    @CertificateFilter
    public List<ImGroupMember> listGroupMembers(@PathVariable String groupId, HttpServletRequest request) {
        String currentUser = SessionDataUtils.getSessionUserCode(request);
        
        if (!imGroupManager.isGroupMember(groupId, currentUser)) {
            throw new ObjectException(611, I18nSupport.getMessage("error.611.im_not_member_view_list"));
        }
        
        return imGroupManager.listGroupMembers(groupId);
    }
}
