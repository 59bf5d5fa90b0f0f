package net.evnerix.platform.im.service;

import com.centit.support.database.utils.PageDesc;

import java.util.List;

import net.evnerix.platform.im.po.ImGroup;
import net.evnerix.platform.im.po.ImGroupMember;

/**
 * 群组管理服务接口
 */
public interface ImGroupManager {
    
    /**
     * 创建群组
     * @param group 群组信息
     * @return 创建的群组
     */
    ImGroup createGroup(ImGroup group);
    
    /**
     * 更新群组
     * @param group 群组信息
     */
    void updateGroup(ImGroup group);
    
    /**
     * 删除群组
     * @param groupId 群组ID
     * @param operator 操作人
     */
    void deleteGroup(String groupId, String operator);
    
    /**
     * 添加群成员
     * @param groupId 群组ID
     * @param userCode 用户编码
     * @param operator 操作人
     * @param roleCode 角色编码
     * @return 群成员信息
     */
    ImGroupMember addGroupMember(String groupId, String userCode, String operator, String roleCode);
    
    /**
     * 批量添加群成员
     * @param groupId 群组ID
     * @param userCodes 用户编码列表
     * @param operator 操作人
     * @return 群成员列表
     */
    List<ImGroupMember> addGroupMembers(String groupId, List<String> userCodes, String operator);
    
    /**
     * 移除群成员
     * @param groupId 群组ID
     * @param userCode 用户编码
     * @param operator 操作人
     */
    void removeGroupMember(String groupId, String userCode, String operator);
    
    /**
     * 退出群组
     * @param groupId 群组ID
     * @param userCode 用户编码
     */
    void leaveGroup(String groupId, String userCode);
    
    /**
     * 更新群成员信息
     * @param groupMember 群成员信息
     */
    void updateGroupMember(ImGroupMember groupMember);
    
    /**
     * 获取群组信息
     * @param groupId 群组ID
     * @return 群组信息
     */
    ImGroup getGroupById(String groupId);
    
    /**
     * 获取群成员信息
     * @param groupId 群组ID
     * @param userCode 用户编码
     * @return 群成员信息
     */
    ImGroupMember getGroupMember(String groupId, String userCode);
    
    /**
     * 获取群成员列表
     * @param groupId 群组ID
     * @return 群成员列表
     */
    List<ImGroupMember> listGroupMembers(String groupId);
    
    /**
     * 查询用户所在的群组列表
     * @param groupType 群类别：W 工作组群，U 组织架构群，其他为普通群
     * @param topUnit 租户代码
     * @param userCode 用户编码
     * @return 群组列表
     */
    List<ImGroup> listUserGroups(String groupType, String topUnit, String userCode);
    
    /**
     * 搜索群组
     * @param groupName 群组名称
     * @param topUnit 租户代码
     * @param pageDesc 分页信息
     * @return 群组列表
     */
    List<ImGroup> searchGroups(String groupName, String topUnit, PageDesc pageDesc);
    
    /**
     * 检查用户是否在群组中
     * @param groupId 群组ID
     * @param userCode 用户编码
     * @return 是否在群组中
     */
    boolean isGroupMember(String groupId, String userCode);
    
    /**
     * 检查用户是否有群组管理权限
     * @param groupId 群组ID
     * @param userCode 用户编码
     * @return 是否有管理权限
     */
    boolean isGroupAdmin(String groupId, String userCode);
    
    /**
     * 获取群成员数量
     * @param groupId 群组ID
     * @return 成员数量
     */
    int countGroupMembers(String groupId);
    
    /**
     * 获取群成员用户编码列表
     * @param groupId 群组ID
     * @return 用户编码列表
     */
    List<String> listGroupMemberUserCodes(String groupId);
}
