/*
 * Manages user accounts: self-registration, tenant-side creation, edits to login name, phone,
 * email, status and password, listing, and removal from a tenant. Each write goes through the
 * user, unit, role and work-group DAOs and is followed by eviction of the code-repository caches
 * that hold the affected user. A tenant-scoped change evicts several caches for one tenant. A
 * change to the user's own record evicts the UserInfo cache of every tenant the user belongs to.
 * Validation failures throw ObjectException with code 611 and a localized message.
 */
package net.evnerix.platform.system.service.impl;

import com.centit.framework.jdbc.dao.DatabaseOptUtils;
import com.centit.support.algorithm.CollectionsOpt;
import com.centit.support.algorithm.DatetimeOpt;
import com.centit.support.common.ObjectException;
import com.centit.support.database.utils.PageDesc;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import net.evnerix.platform.config.ApplicationProperties;
import net.evnerix.platform.framework.certification.PasswordEncoder;
import net.evnerix.platform.framework.certification.SecurityMetadata;
import net.evnerix.platform.framework.common.I18nSupport;
import net.evnerix.platform.framework.dictionary.CodeRepositoryCache;
import net.evnerix.platform.framework.utils.DataValidateUtils;
import net.evnerix.platform.system.dao.UserInfoDao;
import net.evnerix.platform.system.dao.UserRoleDao;
import net.evnerix.platform.system.dao.UserUnitDao;
import net.evnerix.platform.system.dao.WorkGroupDao;
import net.evnerix.platform.system.dto.LoginDto;
import net.evnerix.platform.system.dto.UserInfoDto;
import net.evnerix.platform.system.po.UserInfo;
import net.evnerix.platform.system.po.UserUnit;
import net.evnerix.platform.system.po.WorkGroup;
import net.evnerix.platform.system.service.TenantManager;
import net.evnerix.platform.system.service.UserInfoManager;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Strings;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
public class UserInfoManagerImpl implements UserInfoManager {
	private static final Logger logger = LoggerFactory.getLogger(UserInfoManagerImpl.class);

	/**
	 * Supplies the password validity period, in days, that sets pwdExpiredTime on registration,
	 * creation and normal password change.
	 */
	@Autowired
	private ApplicationProperties applicationProperties;

	@Autowired
	protected UserInfoDao userInfoDao;

	@Autowired
	protected WorkGroupDao workGroupDao;

	@Autowired
	protected UserRoleDao userRoleDao;

	@Autowired
	protected UserUnitDao userUnitDao;

	@Autowired
	protected PasswordEncoder passwordEncoder;

	@Autowired
	private TenantManager tenantManager;
	/** 登录名不能含有@符号，不能是手机方式 */
	private static void checkLoginName(String loginName){
		// Keeping '@' and phone-number shapes out of login names keeps the username routing in
		// changeUserPassword unambiguous: '@' goes to email lookup and a phone shape goes to phone
		// lookup.
		if(loginName.contains("@")){
			throw new ObjectException(611,
					I18nSupport.getMessage("error.611.loginname_contains_at"));
		}
		if(DataValidateUtils.isCellPhoneNumber(loginName)){
			throw new ObjectException(611,
					I18nSupport.getMessage("error.611.loginname_is_phone"));
		}
	}

	@Override
	public UserInfo registerUser(UserInfoDto userInfo) {
		// 用户自行注册
		// 必填项：用户名，登录名，密码
		if(StringUtils.isBlank(userInfo.getUserName())
				|| StringUtils.isBlank(userInfo.getLoginName())
				|| StringUtils.isBlank(userInfo.getPassword())){
			throw new ObjectException(611,
					I18nSupport.getMessage("error.611.data_validation_failed"));
		}
		UserInfo newUser = new UserInfo();
		newUser.setUserName(userInfo.getUserName());
		newUser.setLoginName(userInfo.getLoginName());
		checkLoginName(newUser.getLoginName()); // 此处可能会抛出 异常
		// Login name uniqueness is checked after the format check, so a malformed name fails
		// before any database query.
		if (userInfoDao.isExistsLoginName(userInfo.getUserCode(), userInfo.getLoginName())) {
			throw new ObjectException(611,
					I18nSupport.getMessage("error.611.loginname_already_exists"));
		}
		// Phone and email are checked and stored only for the matching verify channel, "P" or "E";
		// with any other channel, neither is copied onto the new user.
		if ("P".equals(userInfo.getVerifyChannel())) {
			if (userInfoDao.isExistsPhoneNumber(userInfo.getUserCode(), userInfo.getPhoneNumber())) {
				throw new ObjectException(611,
						I18nSupport.getMessage("error.611.phone_registered"));
			}
			newUser.setPhoneNumber(userInfo.getPhoneNumber());
		}
		if ("E".equals(userInfo.getVerifyChannel())) {
			if (userInfoDao.isExistsEmailId(userInfo.getUserCode(), userInfo.getEmailId())) {
				throw new ObjectException(611,
						I18nSupport.getMessage("error.611.email_registered"));
			}
			newUser.setEmailId(userInfo.getEmailId());
		}
		// 密码在服务端加密
		newUser.setUserPin(passwordEncoder.encodePassword(newUser, userInfo.getPassword()));
		// 自服务注册 是 R
		newUser.setUserType("R");
		// Example: with a validity period of 90, the password expires 90 days after the
		// registration moment.
		newUser.setPwdExpiredTime(DatetimeOpt.addDays(DatetimeOpt.currentUtilDate(),
				applicationProperties.getApp().getPswValidityPeriod()));
		newUser.setUserStatus("T");
		userInfoDao.saveUserInfo(newUser);
		return newUser;
	}

	@Override
	public UserInfo createUser(UserInfo userInfo, UserUnit tenantRelation) {
		// The tenant quota check runs before any field is set or saved, so a refused creation
		// writes nothing.
		tenantManager.assertCanCreateResource(tenantRelation.getTopUnit(), "U");
		// Stores fixed text in place of an encoded password; the text says the user recovers the
		// password through email or phone.
		userInfo.setUserPin("用户根据email或者phone找回密码");
		userInfo.setUserType("M");
		// Example: top unit "T01" and login name "alice" give "T01:alice".
		userInfo.setUserWord(tenantRelation.getTopUnit() + ":" + userInfo.getLoginName());
		userInfo.setPwdExpiredTime(DatetimeOpt.addDays(DatetimeOpt.currentUtilDate(),
				applicationProperties.getApp().getPswValidityPeriod()));
		userInfo.setUserStatus("T");
		userInfo.setPwdExpiredTime(DatetimeOpt.addDays(DatetimeOpt.currentUtilDate(),
				applicationProperties.getApp().getPswValidityPeriod()));

		userInfoDao.saveUserInfo(userInfo);
		// The relation takes its user code from userInfo after saveUserInfo, so the save must come
		// first.
		tenantRelation.setUserCode(userInfo.getUserCode());
		userUnitDao.saveNewObject(tenantRelation);
		CodeRepositoryCache.evictCache("UserInfo", tenantRelation.getTopUnit());

		CodeRepositoryCache.evictCache("UserUnit", tenantRelation.getTopUnit());
		return userInfo;
	}

	@Override
	public void blankOut(String userCode) {
		UserInfo userInfo = userInfoDao.getUserByCode(userCode);
		if(userInfo==null){
			throw new ObjectException(611,
					I18nSupport.getMessage("error.604.user_not_exist"));
		}
		// Only users of type "R", which registerUser creates, may be blanked out here;
		// changeUserStatus refuses that same type, so the two methods split users between them.
		if(!"R".equals(userInfo.getUserType())){
			throw new ObjectException(611,
					I18nSupport.getMessage("error.604.user_not_exist_or_self_register"));
		}
		userInfo.setUserStatus("F");
		// A partial update writes only the named columns, so the rest of the loaded record is left
		// as stored.
		userInfoDao.updateObject(new String[]{"lastAccessToken", "userStatus"}, userInfo);
		// 所有该用户所属租户 都需要 evict 用户缓存
		evictUserInfoByUser(userCode);
	}

	@Override
	public void updateUserInfo(UserInfo userInfo) {
		userInfoDao.updateUserInfo(userInfo);
		// 所有该用户所属租户 都需要 evict 用户缓存
		evictUserInfoByUser(userInfo.getUserCode());
	}

	@Override
	public void changeLoginName(String userCode, String loginName) {
		// A blank name gets the same "already exists" message as a name in use.
		if(StringUtils.isBlank(loginName) || userInfoDao.isExistsLoginName(userCode, loginName)) {
			throw new ObjectException(611,
					I18nSupport.getMessage("error.611.loginname_already_exists"));
		}
		checkLoginName(loginName);

		// A bare object holding only the key and the new value is enough, because updateObject
		// writes only the listed field.
		UserInfo userInfo = new UserInfo();
		userInfo.setUserCode(userCode);
		userInfo.setLoginName(loginName);
		userInfoDao.updateObject(new String[]{"loginName"}, userInfo);
		// 所有该用户所属租户 都需要 evict 用户缓存
		evictUserInfoByUser(userCode);
	}

	@Override
	public void changePhoneNumber(String userCode, String phoneNumber) {
		if(StringUtils.isBlank(phoneNumber) || userInfoDao.isExistsPhoneNumber(userCode, phoneNumber)) {
			throw new ObjectException(611,
					I18nSupport.getMessage("error.611.phone_bindto_other"));
		}
		UserInfo userInfo = new UserInfo();
		userInfo.setUserCode(userCode);
		userInfo.setPhoneNumber(phoneNumber);
		userInfoDao.updateObject(new String[]{"phoneNumber"}, userInfo);
		evictUserInfoByUser(userCode);
	}

	@Override
	public void changeEmailId(String userCode, String emailId) {
		if(StringUtils.isBlank(emailId) || userInfoDao.isExistsEmailId(userCode, emailId)) {
			throw new ObjectException(611,
					I18nSupport.getMessage("error.611.email_bindto_other"));
		}
		UserInfo userInfo = new UserInfo();
		userInfo.setUserCode(userCode);
		userInfo.setEmailId(emailId);
		userInfoDao.updateObject(new String[]{"emailId"}, userInfo);
		evictUserInfoByUser(userCode);
	}

	@Override
	public void changeUserPassword(LoginDto loginDto, int changType) {
		UserInfo userInfo;
		// The user code wins when present; otherwise the username is routed by its shape, and with
		// neither given the lookup fails as "user not exist".
		if (!StringUtils.isBlank(loginDto.getUserCode())) {
			userInfo = userInfoDao.getUserByCode(loginDto.getUserCode());
		} else if (!StringUtils.isBlank(loginDto.getUsername())) {
			String userId = loginDto.getUsername();
			if (userId.indexOf((int)'@') >= 0){
				userInfo = userInfoDao.getUserByEmailId(userId);
			} else if (DataValidateUtils.isCellPhoneNumber(userId)) {
				userInfo = userInfoDao.getUserByPhoneNumber(userId);
			} else {
				userInfo = userInfoDao.getUserByLoginName(userId);
			}
		} else {
			userInfo = null;
		}
		if (userInfo == null) {
			throw new ObjectException(611,
					I18nSupport.getMessage("error.604.user_not_exist"));
		}
		// Only change type 1 requires the old password; other types, such as the reset type 2,
		// skip this check.
		if (changType == 1  && !passwordEncoder.checkPassword(userInfo, loginDto.getPassword())) {
			throw new ObjectException(611,
					I18nSupport.getMessage("error.611.password_not_match"));
		}
		// Strength is checked before encoding, so a weak password leaves the stored pin unchanged.
		if(passwordEncoder.isWeakPassword(loginDto.getNewPassword(), 6)){
			throw new ObjectException(611,
					I18nSupport.getMessage("error.611.weak_password"));
		}
		userInfo.setUserPin(passwordEncoder.encodePassword(userInfo, loginDto.getNewPassword()));
		// An expiry of one day ago makes a reset password already expired, which forces a new
		// change at next use.
		if (changType == 2) {//重置密码需要下次重置
			userInfo.setPwdExpiredTime(DatetimeOpt.addDays(DatetimeOpt.currentUtilDate(), -1));
		} else {
			userInfo.setPwdExpiredTime(DatetimeOpt.addDays(DatetimeOpt.currentUtilDate(),
					applicationProperties.getApp().getPswValidityPeriod()));
		}
		userInfo.setLastUpdateTime(DatetimeOpt.currentUtilDate());
		userInfoDao.updateObject(new String[]{"userPin", "pwdExpiredTime", "lastUpdateTime"}, userInfo);
	}

	@Override
	public void changeUserStatus(String userCode, String userStatus) {
		UserInfo userInfo = userInfoDao.getUserByCode(userCode);
		if(userInfo==null || "R".equals(userInfo.getUserType())){
			throw new ObjectException(611,
					I18nSupport.getMessage("error.604.user_not_exist_or_self_register"));
		}
		// The match is case-sensitive, so "t" or null is rejected; only "T" or "F" pass.
		if(!Strings.CS.equalsAny(userStatus, "T","F")){
			throw new ObjectException(611,
					I18nSupport.getMessage("error.611.invalid_user_status") );
		}
		// Plain SQL sets the column directly by user code, using the record loaded above only for
		// the checks.
		DatabaseOptUtils.doExecuteSql(userInfoDao,
				"update F_USER_INFO set USER_STATUS = ? where USER_CODE = ?",
				new Object[]{userStatus, userCode});
		evictUserInfoByUser(userCode);
	}

	@Override
	public List<UserInfo> listUsersByProperties(Map<String, Object> filterMap, PageDesc pageDesc) {
		return userInfoDao.listUsersByProperties(filterMap, pageDesc);
	}

	@Override
	public List<UserInfo> listUsersByProperties(Map<String, Object> filterMap) {
		return userInfoDao.listObjectsByProperties(filterMap);
	}

	@Override
	public List<UserInfo> listUsersByCodes(Collection<String> userCodes) {
		// The "userCode_in" key asks the DAO filter for users whose code is in the given
		// collection.
		return userInfoDao.listObjectsByProperties(
			CollectionsOpt.createHashMap(  "userCode_in" , userCodes));
	}

	@Override
	public UserInfo getUserByCode(String userCode) {
		return userInfoDao.getUserByCode(userCode);
	}

	@Override
	public void deleteUser(String topUnit, String userCode, boolean force) {
		UserInfo userInfo = userInfoDao.getUserByCode(userCode);
		if (userInfo == null) {
			throw new ObjectException(611,
					I18nSupport.getMessage("error.604.user_not_exist"));
		}
		//不能直接删除租户拥有者
		WorkGroup workGroup = workGroupDao.getMember(topUnit, userCode);
		// A member whose role in this tenant is "tenantOwner" cannot be removed by this method at
		// all.
		if (workGroup != null && workGroup.getRoleCode().equals("tenantOwner")) {
			throw new ObjectException(611,
					I18nSupport.getMessage("error.610.cannot_remove_tenant_owner"));
		}
		// Self-registered users are never deleted; only their unit, work-group and role links in
		// this tenant are removed.
		if ("R".equals(userInfo.getUserType())) {
			// 自行注册的只能从本租户中移除
			userUnitDao.deleteUserUnitByUser(topUnit, userCode);
			workGroupDao.deleteUserFromTenant(topUnit, userCode);
			userRoleDao.deleteUserRoleByUserCode(topUnit, userCode);
			logger.info("自行注册的用户已从本租户中移除，不能直接删除！");
			evictUserCaches(topUnit, userCode);
			return;
		}
		List<String> allTenants = userUnitDao.listUserTenantCodes(userCode);
		// Example: tenants [A, B] with topUnit A has size 2, so the user is only detached from A;
		// a null list or a list without topUnit is detached the same way; only the exact list [A]
		// reaches the delete branch below.
		if (allTenants == null || allTenants.size() > 1 || !allTenants.contains(topUnit)) {
			// 如果用户属于多个租户则只能从本租户中移除
			userUnitDao.deleteUserUnitByUser(topUnit, userCode);
			workGroupDao.deleteUserFromTenant(topUnit, userCode);
			userRoleDao.deleteUserRoleByUserCode(topUnit, userCode);
			logger.info("用户属于多个租户，已从本租户中移除，不能直接删除！");
			evictUserCaches(topUnit, userCode);
			return;
		}
		// With force, all links in this tenant and the user record are deleted; without it, the
		// record is kept and only its status becomes "F".
		if (force) {
			userUnitDao.deleteUserUnitByUser(topUnit, userCode);
			workGroupDao.deleteUserFromTenant(topUnit, userCode);
			userRoleDao.deleteUserRoleByUserCode(topUnit, userCode);
			userInfoDao.deleteObjectById(userCode);
		} else {
			userInfo.setUserStatus("F");
			userInfoDao.updateObject(new String[]{"userStatus"}, userInfo);
		}
		evictUserCaches(topUnit, userCode);
	}

	/**
	 * Evicts the UserInfo, UserUnit and RoleUser caches of one tenant, plus the user's cached
	 * power info, to match the unit, role and membership rows the delete paths change.
	 */
	private void evictUserCaches(String topUnit, String userCode) {
		CodeRepositoryCache.evictCache("UserInfo", topUnit);
		CodeRepositoryCache.evictCache("UserUnit", topUnit);
		CodeRepositoryCache.evictCache("RoleUser", topUnit);
		SecurityMetadata.evictUserPowerInfo(userCode);
	}

	private void evictUserInfoByUser(String userCode){
		// The tenant list is read from the unit relations at call time, so the UserInfo cache is
		// evicted in each tenant the user currently belongs to; a null list evicts nothing.
		List<String> topUnits = userUnitDao.listUserTenantCodes(userCode);
		if (topUnits != null) {
			topUnits.forEach(tu -> CodeRepositoryCache.evictCache("UserInfo", tu));
		}
	}

}
