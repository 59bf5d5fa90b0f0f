/*
 * Delegates work-group membership reads and writes to WorkGroupDao, with each public method
 * running in a Spring transaction. Each write first calls the DAO, then evicts cached power info
 * for the users it touched; if the DAO call throws, the eviction line is not reached. The list
 * methods turn their arguments into property-to-value maps for the DAO's generic query.
 */
package net.evnerix.platform.system.service.impl;

import com.centit.support.algorithm.CollectionsOpt;
import com.centit.support.database.utils.PageDesc;

import java.util.List;

import net.evnerix.platform.framework.certification.SecurityMetadata;
import net.evnerix.platform.system.dao.WorkGroupDao;
import net.evnerix.platform.system.po.WorkGroup;
import net.evnerix.platform.system.service.WorkGroupManager;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Each membership write evicts the affected user's cached power info, so permission checks see the
 * new role.
 */
@Service
@Transactional
public class WorkGroupManagerImpl implements WorkGroupManager {
	/**
	 * Injected by Spring; every method depends on it being set.
	 */
	@Autowired
	protected WorkGroupDao workGroupDao;

	@Override
	public WorkGroup getMember(String groupId, String userCode) {
		return workGroupDao.getMember(groupId, userCode);
	}

	@Override
	public void createGroupMember(WorkGroup workGroup) {
		workGroupDao.saveNewObject(workGroup);
		SecurityMetadata.evictUserPowerInfo(workGroup.getUserCode());
	}

	@Override
	public void updateGroupMember(WorkGroup workGroup) {
		workGroupDao.updateObject(workGroup);
		SecurityMetadata.evictUserPowerInfo(workGroup.getUserCode());
	}

	@Override
	public void leaderHandOver(WorkGroup workGroup, String grantor, String replaceRole) {
		workGroupDao.leaderHandOver(workGroup, grantor, replaceRole);
		// The handover involves two users, the grantor and the member carried in workGroup, so
		// both caches are cleared.
		SecurityMetadata.evictUserPowerInfo(grantor);
		SecurityMetadata.evictUserPowerInfo(workGroup.getUserCode());
	}

	@Override
	public void deleteGroupMember(String groupId, String userCode) {
		// No entity is loaded here, so eviction uses the userCode argument directly.
		workGroupDao.deleteMember(groupId, userCode);
		SecurityMetadata.evictUserPowerInfo(userCode);
	}

	/**
	 * Paged and filtered by groupId alone. listMembersByRole is unpaged and matches both groupId
	 * and roleCode exactly.
	 */
	@Override
	public List<WorkGroup> listMembers(String groupId, PageDesc pageDesc) {
		return workGroupDao.listObjectsByProperties(
			CollectionsOpt.createHashMap( "groupId", groupId ), pageDesc);
	}

	@Override
	public List<WorkGroup> listMembersByRole(String groupId, String role) {
		// The map is built from alternating key and value arguments, so the role parameter is
		// matched against the roleCode property.
		return workGroupDao.listObjectsByProperties(
			CollectionsOpt.createHashMap("groupId", groupId, "roleCode", role));
	}
}
