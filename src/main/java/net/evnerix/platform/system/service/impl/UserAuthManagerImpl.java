/*
 * Authenticates users by password or by a stored auto-login token, and reads their operation
 * rights. fetchLoginUser picks the lookup from the form of the identifier.
 * validatePasswordCredential builds on it with status, lock and failure-count checks, and
 * userLogin wraps that check in a login context before handing off to the shared session helper.
 * userAutoLogin starts instead from a saved login record found by user code and token. The two
 * listing methods turn an application's roles or modules into API ids or a module tree.
 */
package net.evnerix.platform.system.service.impl;

import com.centit.support.algorithm.CollectionsOpt;
import com.centit.support.algorithm.DatetimeOpt;
import com.centit.support.common.ObjectException;
import com.centit.support.common.TreeNode;

import jakarta.servlet.http.HttpServletRequest;

import java.util.List;
import java.util.Set;

import net.evnerix.platform.application.dao.ApplicationInfoDao;
import net.evnerix.platform.application.dao.ModuleInfoDao;
import net.evnerix.platform.application.po.ApplicationInfo;
import net.evnerix.platform.application.po.ModuleInfo;
import net.evnerix.platform.dde.dao.RolePowerDao;
import net.evnerix.platform.framework.certification.PasswordEncoder;
import net.evnerix.platform.framework.certification.SecurityMetadata;
import net.evnerix.platform.framework.common.I18nSupport;
import net.evnerix.platform.framework.common.WebOptUtils;
import net.evnerix.platform.framework.session.CheckFailLogs;
import net.evnerix.platform.framework.session.SessionDataManager;
import net.evnerix.platform.framework.utils.DataValidateUtils;
import net.evnerix.platform.system.dao.LoginInfoDao;
import net.evnerix.platform.system.dao.UserBindInfoDao;
import net.evnerix.platform.system.dao.UserInfoDao;
import net.evnerix.platform.system.dto.LoginContext;
import net.evnerix.platform.system.dto.LoginDto;
import net.evnerix.platform.system.po.LoginInfo;
import net.evnerix.platform.system.po.UserBindInfo;
import net.evnerix.platform.system.po.UserInfo;
import net.evnerix.platform.system.service.UserAuthManager;
import net.evnerix.platform.system.utils.LoginSessionHelper;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
public class UserAuthManagerImpl implements UserAuthManager {

	@Autowired
	protected UserInfoDao userInfoDao;

	@Autowired
	protected LoginInfoDao loginInfoDao;

	@Autowired
	protected UserBindInfoDao userBindInfoDao;

	@Autowired
	private ApplicationInfoDao applicationInfoDao;

	@Autowired
	private RolePowerDao rolePowerDao;

	@Autowired
	private ModuleInfoDao moduleInfoDao;

	@Autowired
	protected PasswordEncoder passwordEncoder;

	@Autowired
	private SessionDataManager sessionDataManager;

	/**
	 * 用户登录认证服务
	 * 根据输入的userId 进行登录名，手机号、邮箱的 区分，进行查询
	 *
	 * @param userId 用户id 登录名，手机号、邮箱
	 * @return UserInfo 用户信息
	 */
	@Override
	public UserInfo fetchLoginUser(String userId){
		if(StringUtils.isBlank(userId)) {
			return null;
		}
		// Any '@' sends the identifier to the email lookup, and this test comes before the phone
		// test, so "a@b" never reaches the login-name lookup. Otherwise a value that passes the
		// cell-phone check goes to the phone lookup, and everything else goes to the login-name
		// lookup.
		if (userId.indexOf('@') >= 0) {
			return userInfoDao.getUserByEmailId(userId);
		} else if (DataValidateUtils.isCellPhoneNumber(userId)) {
			return userInfoDao.getUserByPhoneNumber(userId);
		} else {
			return userInfoDao.getUserByLoginName(userId);
		}
	}

	@Override
	public boolean checkUserId(String userId) {
		// Returns true when no user matches, meaning the identifier is still free to use.
		UserInfo userInfo = fetchLoginUser(userId);
        return userInfo == null;
    }

	/**
	 * 执行登录逻辑
	 *
	 * @param loginUser   用户登录信息
	 * @param request  用户请求
	 * @return 返回用户信息
	 */
	@Override
	public UserInfo userLogin(LoginDto loginUser, HttpServletRequest request) {
		UserInfo userInfo = validatePasswordCredential(loginUser);
		// A blank top unit falls back to "system".
		String topUnit=StringUtils.isBlank(loginUser.getTopUnit())?"system": loginUser.getTopUnit();
		// The bind lookup uses the raw login source, so a blank source skips it while the context
		// below records "web". A bind record for the source makes this a method "D" login at auth
		// level 2; without one it is a plain password login, "P" at level 1.
		UserBindInfo userBindInfo = StringUtils.isBlank(loginUser.getLoginSource())
			? null : userBindInfoDao.getBindInfoByID(userInfo.getUserCode(), loginUser.getLoginSource());
		LoginContext ctx = LoginContext.builder()
			.loginSource(StringUtils.isBlank(loginUser.getLoginSource()) ? "web" : loginUser.getLoginSource())
			.autoLogin(loginUser.getAutoLogin())
			.topUnit(topUnit)
			.applicationId(loginUser.getApplicationId())
			.methodCode(userBindInfo != null ? "D" : "P")
			.authLevel(userBindInfo != null ? 2 : 1)
			.build();

		return LoginSessionHelper.completeLogin(request, userInfo, ctx, sessionDataManager, loginInfoDao);
	}

	@Override
	public UserInfo validatePasswordCredential(LoginDto loginUser) {
		// Checks run in a fixed order: existence, deregistration ("F"), lock, password, then
		// expiry. A locked user is refused before the password is compared, so attempts made while
		// locked add no failures here.
		UserInfo userInfo = fetchLoginUser(loginUser.getUsername());
		if (userInfo == null) {
			throw new ObjectException(611, I18nSupport.getMessage("error.604.user_not_exist"));
		}
		if ("F".equals(userInfo.getUserStatus())) {
			throw new ObjectException(101, I18nSupport.getMessage("error.611.user_deregistered"));
		}
		if (CheckFailLogs.isLocked(userInfo.getUserCode())) {
			throw new ObjectException(101, I18nSupport.getMessage("error.302.user_is_locked"));
		}
		if (!passwordEncoder.checkPassword(userInfo, loginUser.getPassword())) {
			// The failure is counted before the tried-times count is read, so the message shows a
			// count that includes this attempt. A count of 0 falls back to the message without a
			// number.
			CheckFailLogs.plusCheckFail(userInfo.getUserCode());
			int hasTryTimes = CheckFailLogs.getHasTriedTimes(userInfo.getUserCode());
			if (hasTryTimes > 0) {
				throw new ObjectException(101, I18nSupport.getMessage("error.611.password_not_match_with_tries", hasTryTimes));
			}
			throw new ObjectException(101, I18nSupport.getMessage("error.611.password_not_match"));
		}
		// The failure count is cleared as soon as the password matches, before the expiry check. A
		// correct but expired password therefore still resets the count and then throws.
		CheckFailLogs.removeCheckFail(userInfo.getUserCode());
		if (userInfo.getPwdExpiredTime() != null && userInfo.getPwdExpiredTime().before(DatetimeOpt.currentUtilDate())) {
			throw new ObjectException(101, I18nSupport.getMessage("error.611.password_expired"));
		}
		return userInfo;
	}

	/**
	 * 自动登录的逻辑
	 * @param loginUser  登录信息
	 * @param request 请求对象
	 * @return  用户信息
	 */
	@Override
	public UserInfo userAutoLogin(LoginDto loginUser, HttpServletRequest request) {
		// The user code and access token must match a stored record. After that, the user must
		// exist, not be deregistered and not be locked.
		LoginInfo loginInfo = loginInfoDao.fetchLoginInfo(loginUser.getUserCode(), loginUser.getAccessToken());
		if (loginInfo == null) {
			throw new ObjectException(101, I18nSupport.getMessage("error.611.autologin_error"));
		}
		UserInfo userInfo = userInfoDao.getObjectById(loginInfo.getUserCode());
		if (userInfo == null) {
			throw new ObjectException(611, I18nSupport.getMessage("error.604.user_not_exist"));
		}
		if ("F".equals(userInfo.getUserStatus())) {
			throw new ObjectException(101, I18nSupport.getMessage("error.611.user_deregistered"));
		}
		if (CheckFailLogs.isLocked(userInfo.getUserCode())) {
			throw new ObjectException(101, I18nSupport.getMessage("error.302.user_is_locked"));
		}
		// The top unit and application id from the request replace the stored ones only when they
		// are non-blank. Otherwise the values saved with the token are reused.
		if (StringUtils.isNotBlank(loginUser.getTopUnit())) {
			loginInfo.setTopUnit(loginUser.getTopUnit());
		}
		if (StringUtils.isNotBlank(loginUser.getApplicationId())) {
			loginInfo.setApplicationId(loginUser.getApplicationId());
		}
		// Every auto login is recorded from the current request address with type "A" at auth
		// level 1, whatever level the original login had.
		loginInfo.setLoginIp(WebOptUtils.getRequestAddr(request));
		loginInfo.setLoginType("A");
		loginInfo.setAuthLevel(1);
		return LoginSessionHelper.completeAutoLogin(request, userInfo, loginInfo, sessionDataManager, loginInfoDao);
	}

	/**
	 * 用户注销登录的逻辑
	 * @param loginInfo  登录信息
	 */
	@Override
	public void userLogout(LoginInfo loginInfo) {
		// 关闭自动登录信息
		loginInfoDao.closeAutoLogin(loginInfo.getUserCode(),loginInfo.getLoginSource());
	}


	@Override
	public Set<String> listUserOptPowers(String userCode, String applicationId) {
		ApplicationInfo applicationInfo = applicationInfoDao.getObjectById(applicationId);
		// An unknown application id is an error. A user with no roles in the application's top
		// unit gets null rather than an empty set, so callers must check for null.
		if(applicationInfo == null) {
			throw new ObjectException(I18nSupport.getMessage("error.604.application_not_found", applicationId));
		}
		// 根据顶级单位查询用户所有角色
		List<String> userRoles = SecurityMetadata.getUserRolesByTopUnit(applicationInfo.getTopUnit(), userCode);
		if(userRoles == null || userRoles.isEmpty()) {
			return null;
		}
		// 根据角色和应用查询API
		return rolePowerDao.listApiIdsByRoleCodesAndAppId(userRoles, applicationId);
	}

	@Override
	public List<TreeNode<ModuleInfo>> listUserOptModules(String userCode, String applicationId) {
		// The flat list of modules the user may use is nested by matching each module's
		// preModuleId to a parent's moduleId.
		List<ModuleInfo> modules = moduleInfoDao.listUserOptModules(applicationId,userCode);
		return CollectionsOpt.storedAsTree(modules,
			CollectionsOpt.mapParentAndChild(ModuleInfo::getModuleId, ModuleInfo::getPreModuleId));
	}
}
