package net.evnerix.platform.im.service.impl;

import com.centit.support.common.ObjectException;
import com.centit.support.database.utils.PageDesc;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.evnerix.platform.framework.common.I18nSupport;
import net.evnerix.platform.im.dao.ImGroupDao;
import net.evnerix.platform.im.dao.ImGroupMemberDao;
import net.evnerix.platform.im.po.ImGroup;
import net.evnerix.platform.im.po.ImGroupMember;
import net.evnerix.platform.im.service.ImGroupManager;
import net.evnerix.platform.system.dao.UserInfoDao;
import net.evnerix.platform.system.po.UserInfo;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * 群组管理服务实现
 */
@Service
@Transactional
public class ImGroupManagerImpl implements ImGroupManager {
    
    private static final Logger logger = LoggerFactory.getLogger(ImGroupManagerImpl.class);
    
    @Autowired
    private ImGroupDao imGroupDao;
    
    @Autowired
    private ImGroupMemberDao imGroupMemberDao;
    
    @Autowired
    private UserInfoDao userInfoDao;
    
    @Override
    public ImGroup createGroup(ImGroup group) {
        if (StringUtils.isBlank(group.getTopUnit()) 
                || StringUtils.isBlank(group.getGroupName()) ) {
            throw new ObjectException(611, I18nSupport.getMessage("error.611.im_topunit_name_creator_required"));
        }
        
        // 验证创建者是否存在
        UserInfo creatorUser = userInfoDao.getUserByCode(group.getCreator());
        if (creatorUser == null) {
            throw new ObjectException(611, I18nSupport.getMessage("error.611.im_creator_not_found"));
        }
        
        // 设置默认值
        Date now = new Date();

        group.setCreateTime( now);
        group.setLastUpdateTime( now);
        group.setGroupType("G");
        
        imGroupDao.saveGroup(group);
        
        // 将创建者添加为群主
        addGroupMember(group.getGroupId(), group.getCreator(), group.getCreator(), "O");
        
        return group;
    }
    
    @Override
    public void updateGroup(ImGroup group) {
        if (group == null || StringUtils.isBlank(group.getGroupId())) {
            throw new ObjectException(611, I18nSupport.getMessage("error.611.im_group_info_required"));
        }
        
        ImGroup existingGroup = imGroupDao.getGroupById(group.getGroupId());
        if (existingGroup == null) {
            throw new ObjectException(611, I18nSupport.getMessage("error.604.im_group_not_found"));
        }
        
        // 检查群名称是否重复
        if (StringUtils.isNotBlank(group.getGroupName()) && 
            !group.getGroupName().equals(existingGroup.getGroupName())) {
            if (imGroupDao.isGroupNameExists(group.getGroupName(), existingGroup.getTopUnit(), group.getGroupId())) {
                throw new ObjectException(611, I18nSupport.getMessage("error.611.im_group_name_exists"));
            }
        }
        
        group.setLastUpdateTime( new Date());
        imGroupDao.updateGroup(group);
    }
    
    @Override
    public void deleteGroup(String groupId, String operator) {
        if (StringUtils.isBlank(groupId) || StringUtils.isBlank(operator)) {
            throw new ObjectException(611, I18nSupport.getMessage("error.611.im_groupid_operator_required"));
        }
        
        ImGroup group = imGroupDao.getGroupById(groupId);
        if (group == null) {
            throw new ObjectException(611, I18nSupport.getMessage("error.604.im_group_not_found"));
        }

        if ("W".equals(group.getGroupType())) {
            throw new ObjectException(611, I18nSupport.getMessage("error.611.im_workgroup_cannot_delete"));
        }

        // 检查操作人是否有权限删除群组(群主)
        imGroupMemberDao.getGroupMember(groupId, operator);
        if (!operator.equals(group.getCreator())) {
            throw new ObjectException(611, I18nSupport.getMessage("error.611.im_only_owner_can_delete"));
        }
        // 删除相关数据
        imGroupMemberDao.removeAllGroupMembers(groupId);
        imGroupDao.deleteGroup(groupId);
    }
    
    @Override
    public ImGroupMember addGroupMember(String groupId, String userCode, String operator, String roleCode) {
        if (StringUtils.isBlank(groupId) || StringUtils.isBlank(userCode)) {
            throw new ObjectException(611, I18nSupport.getMessage("error.611.im_groupid_usercode_required"));
        }
        
        ImGroup group = imGroupDao.getGroupById(groupId);
        if (group == null) {
            throw new ObjectException(611, I18nSupport.getMessage("error.604.im_group_not_found"));
        }
        
        UserInfo user = userInfoDao.getUserByCode(userCode);
        if (user == null) {
            throw new ObjectException(611, I18nSupport.getMessage("error.604.im_user_not_found"));
        }
        
        // 检查用户是否已经在群组中
        if (imGroupMemberDao.isGroupMember(groupId, userCode)) {
            throw new ObjectException(611, I18nSupport.getMessage("error.611.im_user_already_member"));
        }
        
        // 验证角色编码合法性（群组只有：群主、管理员、成员）
        if (!StringUtils.equalsAny(roleCode, "O", "M", "U")) {
            roleCode = "U"; // 默认为成员
        }
        
        ImGroupMember member = new ImGroupMember();
        member.setGroupId(groupId);
        member.setUserCode(userCode);
        member.setRoleCode(roleCode);
        member.setJoinTime( new Date());
        
        imGroupMemberDao.addGroupMember(member);
        return member;
    }
    
    @Override
    public List<ImGroupMember> addGroupMembers(String groupId, List<String> userCodes, String operator) {
        if (StringUtils.isBlank(groupId) || userCodes == null || userCodes.isEmpty()) {
            throw new ObjectException(611, I18nSupport.getMessage("error.611.im_groupid_userlist_required"));
        }
        
        List<ImGroupMember> addedMembers = new ArrayList<>();
        
        for (String userCode : userCodes) {
            try {
                ImGroupMember member = addGroupMember(groupId, userCode, operator, null);
                addedMembers.add(member);
            } catch (ObjectException e) {
                logger.warn("添加群成员失败: groupId={}, userCode={}, error={}", groupId, userCode, e.getMessage());
            }
        }
        
        return addedMembers;
    }
    
    @Override
    public void removeGroupMember(String groupId, String userCode, String operator) {
        if (StringUtils.isBlank(groupId) || StringUtils.isBlank(userCode) || StringUtils.isBlank(operator)) {
            throw new ObjectException(611, I18nSupport.getMessage("error.611.im_groupid_usercode_operator_required"));
        }
        
        ImGroup group = imGroupDao.getGroupById(groupId);
        if (group == null) {
            throw new ObjectException(611, I18nSupport.getMessage("error.604.im_group_not_found"));
        }

        if ("W".equals(group.getGroupType())) {
            throw new ObjectException(611, I18nSupport.getMessage("error.611.im_workgroup_cannot_exit"));
        }

        // 检查要移除的用户是否在群组中
        if (!imGroupMemberDao.isGroupMember(groupId, userCode)) {
            throw new ObjectException(611, I18nSupport.getMessage("error.611.im_user_not_member"));
        }
        
        // 检查操作人是否有权限移除成员(群主不能被他人移除)
        if (userCode.equals(group.getCreator()) && !operator.equals(userCode)) {
            throw new ObjectException(611, I18nSupport.getMessage("error.611.im_cannot_remove_owner"));
        }
        if(!operator.equals(group.getCreator())  && !operator.equals(userCode)) {
            throw new ObjectException(611, I18nSupport.getMessage("error.611.im_only_owner_can_remove"));
        }
        
        imGroupMemberDao.removeGroupMember(groupId, userCode);

        // 检查群组是否还有成员，如果没有则删除群组
        int remainingMembers = imGroupMemberDao.countGroupMembers(groupId);
        if (remainingMembers == 0) {
            imGroupDao.deleteGroup(groupId);
        }
    }

    
    @Override
    public void leaveGroup(String groupId, String userCode) {
        removeGroupMember(groupId, userCode, userCode);
    }
    
    @Override
    public void updateGroupMember(ImGroupMember groupMember) {
        if (groupMember == null || StringUtils.isBlank(groupMember.getGroupId()) 
                || StringUtils.isBlank(groupMember.getUserCode())) {
            throw new ObjectException(611, I18nSupport.getMessage("error.611.im_member_info_required"));
        }
        
        imGroupMemberDao.updateGroupMember(groupMember);
    }
    
    @Override
    public ImGroup getGroupById(String groupId) {
        if (StringUtils.isBlank(groupId)) {
            return null;
        }
        return imGroupDao.getGroupById(groupId);
    }
    
    @Override
    public ImGroupMember getGroupMember(String groupId, String userCode) {
        if (StringUtils.isBlank(groupId) || StringUtils.isBlank(userCode)) {
            return null;
        }
        return imGroupMemberDao.getGroupMember(groupId, userCode);
    }
    
    @Override
    public List<ImGroupMember> listGroupMembers(String groupId) {
        if (StringUtils.isBlank(groupId)) {
            return new ArrayList<>();
        }
        return imGroupMemberDao.listGroupMembers(groupId);
    }
    
    @Override
    public List<ImGroup> listUserGroups(String groupType, String topUnit, String userCode) {
        if (StringUtils.isBlank(userCode) || StringUtils.isBlank(topUnit)) {
            return new ArrayList<>();
        }
        if ("W".equals(groupType)) {
            return imGroupDao.listWorkGroupsByUser(topUnit, userCode);
        }
        if ("U".equals(groupType)) {
            return imGroupDao.listUnitGroupsByUser(topUnit, userCode);
        }
        return imGroupDao.listGroupsByUser(topUnit, userCode);
    }
    
    @Override
    public List<ImGroup> searchGroups(String groupName, String topUnit, PageDesc pageDesc) {
        if (StringUtils.isBlank(groupName) || StringUtils.isBlank(topUnit)) {
            return new ArrayList<>();
        }
        return imGroupDao.searchGroupsByName(groupName, topUnit, pageDesc);
    }
    
    @Override
    public boolean isGroupMember(String groupId, String userCode) {
        if (StringUtils.isBlank(groupId) || StringUtils.isBlank(userCode)) {
            return false;
        }
        return imGroupMemberDao.isGroupMember(groupId, userCode);
    }
    
    @Override
    public boolean isGroupAdmin(String groupId, String userCode) {
        if (StringUtils.isBlank(groupId) || StringUtils.isBlank(userCode)) {
            return false;
        }
        ImGroupMember groupMember = imGroupMemberDao.getGroupMember(groupId, userCode);
        return groupMember != null && StringUtils.equalsAny(groupMember.getRoleCode(), "M", "O");
    }
    
    @Override
    public int countGroupMembers(String groupId) {
        if (StringUtils.isBlank(groupId)) {
            return 0;
        }
        return imGroupMemberDao.countGroupMembers(groupId);
    }
    
    @Override
    public List<String> listGroupMemberUserCodes(String groupId) {
        if (StringUtils.isBlank(groupId)) {
            return new ArrayList<>();
        }
        return imGroupMemberDao.listGroupMemberUserCodes(groupId);
    }
}
