/*
 * Manages tenant user-directory records and uses them to reach an LDAP directory, either to copy
 * its groups and users into local unit, user, user-unit and role tables or to check a login
 * against it. Synchronisation binds with the directory's own account and imports groups first,
 * into a map keyed by unit word. It then imports users and links each one to the units named in
 * its membership attribute, using that map. Login binds as the user with the given password, and
 * only when no local user has the tenant-prefixed user word does it read the entry with the
 * directory account and create the user, role and unit links. Search bases, filters and field maps
 * come from the directory's extended properties, each with a fallback.
 */
package net.evnerix.platform.system.service.impl;

import com.alibaba.fastjson2.JSONObject;
import com.centit.support.algorithm.CollectionsOpt;
import com.centit.support.algorithm.DatetimeOpt;
import com.centit.support.algorithm.ReflectionOpt;
import com.centit.support.algorithm.StringBaseOpt;
import com.centit.support.algorithm.UuidOpt;
import com.centit.support.common.ObjectException;
import com.centit.support.compiler.Pretreatment;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.LdapContext;

import net.evnerix.platform.framework.common.I18nSupport;
import net.evnerix.platform.framework.session.SessionDataManager;
import net.evnerix.platform.system.dao.LoginInfoDao;
import net.evnerix.platform.system.dao.TenantUserDirectoryDao;
import net.evnerix.platform.system.dao.UnitInfoDao;
import net.evnerix.platform.system.dao.UserInfoDao;
import net.evnerix.platform.system.dao.UserRoleDao;
import net.evnerix.platform.system.dao.UserUnitDao;
import net.evnerix.platform.system.dto.LoginDto;
import net.evnerix.platform.system.po.LoginInfo;
import net.evnerix.platform.system.po.TenantUserDirectory;
import net.evnerix.platform.system.po.UnitInfo;
import net.evnerix.platform.system.po.UserInfo;
import net.evnerix.platform.system.po.UserRole;
import net.evnerix.platform.system.po.UserUnit;
import net.evnerix.platform.system.service.EnterpriseUserManager;
import net.evnerix.platform.system.service.LdapUserManager;
import net.evnerix.platform.system.utils.LoginInfoUtil;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * 企业用户目录管理 服务类。
 */
@Service
@Transactional
public class EnterpriseUserManagerImpl implements EnterpriseUserManager, LdapUserManager {

    private static final Logger logger = LoggerFactory.getLogger(EnterpriseUserManagerImpl.class);

    @Autowired
    private TenantUserDirectoryDao tenantUserDirectoryDao;

    @Autowired
    private UserInfoDao userInfoDao;

    @Autowired
    private UnitInfoDao unitInfoDao;

    @Autowired
    private UserUnitDao userUnitDao;

    @Autowired
    private UserRoleDao userRoleDao;

    @Autowired
    private LoginInfoDao loginInfoDao;

    /**
     * Used only by enterpriseLogin, to put the authenticated user and login record into the
     * request's session.
     */
    @Autowired
    private SessionDataManager sessionDataManager;

    @Override
    public List<TenantUserDirectory> listTenantUserDirectory(String topUnit) {
        return tenantUserDirectoryDao.listTenantUserDirectory(topUnit);
    }

    @Override
    public List<TenantUserDirectory> listLoginUserDirectory() {
        return tenantUserDirectoryDao.listLoginUserDirectory();
    }

    @Override
    public TenantUserDirectory getTenantUserDirectoryById(String directoryId) {
        return tenantUserDirectoryDao.getObjectById(directoryId);
    }

    @Override
    public void saveTenantUserDirectory(TenantUserDirectory userDirectory) {
        tenantUserDirectoryDao.saveNewObject(userDirectory);
    }

    @Override
    public void updateTenantUserDirectory(TenantUserDirectory userDirectory) {
        tenantUserDirectoryDao.updateObject(userDirectory);
    }

    @Override
    public void deleteTenantUserDirectoryById(String directoryId) {
        tenantUserDirectoryDao.deleteObjectById(directoryId);
    }

    /**
     * Copies mapped LDAP values onto a user. loginName and userWord are never overwritten, so the
     * key used to find the user again stays fixed. emailId is taken only when non-blank, shorter
     * than 60 characters, different from the current value and not held by another user;
     * phoneNumber has the same checks with a limit of at most 15 characters. When a check fails
     * the old value stays without any error.
     */
    private void setUserFieldValue(UserInfo userInfo, Map<String, String> userMap) {
        for (Map.Entry<String, String> ent : userMap.entrySet()) {
            String fieldKey = ent.getKey();
            if (StringUtils.equalsAny(fieldKey, "loginName", "userWord")) {
                // 不更新登录名和唯一值
                continue;
            } else if ("emailId".equals(fieldKey)) {
                String regEmail = ent.getValue();
                if (StringUtils.isNotBlank(regEmail) && regEmail.length() < 60 && !regEmail.equals(userInfo.getEmailId())
                        && !userInfoDao.isExistsEmailId(userInfo.getUserCode(), regEmail)) {
                    userInfo.setEmailId(regEmail);
                }
            } else if ("phoneNumber".equals(fieldKey)) {
                String regCellPhone = ent.getValue();
                if (StringUtils.isNotBlank(regCellPhone) && regCellPhone.length() <= 15
                        && !regCellPhone.equals(userInfo.getPhoneNumber())
                        && !userInfoDao.isExistsPhoneNumber(userInfo.getUserCode(), regCellPhone)) {
                    userInfo.setPhoneNumber(regCellPhone);
                }
            } else if ("userStatus".equals(fieldKey)) {
                // UserStatus是AD域的状态转数据库的状态
                boolean isDisable = StringUtils.equalsAny(ent.getValue(),
                        "F", "false", "514", "546", "66050", "66080", "66082");
                // Any value outside the listed set, including null when the attribute is missing,
                // becomes "T", so a user is disabled only when the directory reports one of these
                // exact strings.
                userInfo.setUserStatus(isDisable? "F":"T");
            } else {
                // userName and every other configured key land here, so the keys of the field maps
                // must be UserInfo field names; the value may be null when the entry lacks that
                // attribute.
                ReflectionOpt.setFieldValue(userInfo, fieldKey, ent.getValue(), String.class);
            }
        }
    }
    /**
     * 同步企业用户目录
     * 从目录服务器上搜索机构和用户信息并在本地数据库中进行dump
     *
     * @param directory directory
     * @return -2 目录无效，-1 同步失败，0 同步成功
     */
    @Override
    public int synchroniseUserDirectory(TenantUserDirectory directory) {
        // Returns -2 before any connection is opened. -1 covers a naming failure at any later
        // step, and 0 means both passes finished.
        if (directory == null || StringUtils.isBlank(directory.getDirectoryUrl())) {
            return -2;
        }
        String topUnit = directory.getTopUnit();
        Date now = DatetimeOpt.currentUtilDate();

        LdapContext ctx = null;
        try {
            // Binds with the directory's own account name and stored password rather than any end
            // user's, because the sync reads every matching entry.
            Properties env = createUserEnv(directory, directory.getUserName(), directory.fetchUserPassword());
            ctx = new InitialLdapContext(env, null);

            // Units must be loaded before users, because user memberships are resolved only
            // through this map; a group outside the unit search is never linked.
            Map<String, UnitInfo> allUnits = synchroniseUnits(ctx, directory, topUnit, now);
            synchroniseUsers(ctx, directory, topUnit, now, allUnits);
            return 0;
        } catch (NamingException e) {
            // 记录同步失败的日志
            logger.error("同步LDAP用户目录失败: {}", e.getMessage(), e);
            // The exception is caught, so the method returns normally and rows saved before the
            // failure go out with the surrounding transaction.
            return -1;
        } finally {
            // Runs on every path; ctx is still null when the bind itself threw.
            closeLdapContext(ctx);
        }
    }

    /**
     * Searches the whole subtree under the unit base, asking only for the attributes named as
     * values of unitFieldMap; the map's keys become UnitInfo field names. Entries lacking unitName
     * or unitWord are skipped. When two entries share a unit word, the later one replaces the
     * earlier in the returned map.
     */
    private Map<String, UnitInfo> synchroniseUnits(LdapContext ctx, TenantUserDirectory directory,
                                                   String topUnit, Date now) throws NamingException {
        JSONObject searchParams = directory.getExtProps();
        // If extProps has no unitSearchBase, "CN=Users,DC=com" is searched; the filter falls back
        // to group entries the same way.
        String unitSearchBase = StringBaseOpt.castObjectToString(searchParams.getString("unitSearchBase"), "CN=Users,DC=com");
        String unitSearchFilter = StringBaseOpt.castObjectToString(searchParams.getString("unitSearchFilter"), "(objectCategory=group)");
        // Example: a map {"unitName": "cn"} requests attribute cn and stores its first value under
        // unitName.
        Map<String, Object> unitFields = CollectionsOpt.objectToMap(searchParams.get("unitFieldMap"));
        // An empty map gives an empty array, and JNDI then returns no attributes, so every entry
        // fails the blank check below and no unit is imported.
        String[] unitFieldNames = extractFieldNames(unitFields);

        Map<String, UnitInfo> allUnits = new HashMap<>();

        SearchControls searchCtls = new SearchControls();
        searchCtls.setSearchScope(SearchControls.SUBTREE_SCOPE);
        searchCtls.setReturningAttributes(unitFieldNames);

        NamingEnumeration<SearchResult> answer = ctx.search(unitSearchBase, unitSearchFilter, searchCtls);
        while (answer.hasMoreElements()) {
            SearchResult sr = answer.next();
            Attributes attrs = sr.getAttributes();
            Map<String, String> unitMap = fetchAttributeMap(attrs, unitFields);
            if (StringUtils.isBlank(unitMap.get("unitName")) || StringUtils.isBlank(unitMap.get("unitWord"))) {
                continue;
            }

            UnitInfo unitInfo = saveOrUpdateUnit(unitMap, topUnit, now);
            // The key must equal the raw values found in users' membership attribute, since
            // synchroniseUserUnits looks units up by those values exactly.
            allUnits.put(unitMap.get("unitWord"), unitInfo);
        }
        return allUnits;
    }

    /**
     * Walks every user entry under the user search base, creating or refreshing the local user,
     * then for enabled users adds the default role and unit links.
     */
    private void synchroniseUsers(LdapContext ctx, TenantUserDirectory directory, String topUnit, Date now,
                                  Map<String, UnitInfo> allUnits)
            throws NamingException {
        JSONObject searchParams = directory.getExtProps();
        String userSearchBase = StringBaseOpt.castObjectToString(searchParams.getString("userSearchBase"), "CN=Users,DC=com");
        String userSearchFilter = StringBaseOpt.castObjectToString(searchParams.getString("userSearchFilter"), "(&(objectCategory=person)(objectClass=user))");
        String userUnitField = StringBaseOpt.castObjectToString(searchParams.getString("userUnitField"), "memberOf");
        Map<String, Object> userFields = CollectionsOpt.objectToMap(searchParams.get("userFieldMap"));
        String[] userFieldNames = extractFieldNames(userFields);
        // 同时取回用户所属机构的属性
        String[] allFieldNames = new String[userFieldNames.length + 1];
        System.arraycopy(userFieldNames, 0, allFieldNames, 0, userFieldNames.length);
        // The membership attribute is appended as an extra returned attribute; it is read straight
        // from attrs, not through the field map, so it need not appear in userFieldMap.
        allFieldNames[userFieldNames.length] = userUnitField;

        SearchControls searchCtls = new SearchControls();
        searchCtls.setSearchScope(SearchControls.SUBTREE_SCOPE);
        searchCtls.setReturningAttributes(allFieldNames);

        NamingEnumeration<SearchResult> answer = ctx.search(userSearchBase, userSearchFilter, searchCtls);
        while (answer.hasMoreElements()) {
            SearchResult sr = answer.next();
            Attributes attrs = sr.getAttributes();
            Map<String, String> userMap = fetchAttributeMap(attrs, userFields);
            // Entries without userName or loginName are neither created nor updated.
            if (StringUtils.isBlank(userMap.get("userName")) || StringUtils.isBlank(userMap.get("loginName"))) {
                continue;
            }

            // Local identity is top unit plus ':' plus the LDAP login name, e.g. top unit "U01"
            // and login "alice" give "U01:alice". createUser and validateLdapCredential build the
            // same key, so all three must stay in step.
            String userWord = directory.getTopUnit() + ':' + userMap.get("loginName");
            UserInfo userInfo = userInfoDao.getUserByUserWord(userWord);
            boolean isNewUser = userInfo==null;
            if (isNewUser) {
                userInfo = createUser(directory, userMap, now);
            }

            // Existing users are refreshed from the directory on every run; only new users go
            // through createUser's defaults first.
            setUserFieldValue(userInfo, userMap);
            userInfo.setLastUpdateTime(now);
            if (isNewUser) {
                userInfoDao.saveUserInfo(userInfo);
            } else {
                userInfoDao.updateUserInfo(userInfo);
            }
            // Disabled users are still saved but get no new role or unit links, and links they
            // already have are left as they are.
            if ("T".equals(userInfo.getUserStatus())) {
                // 用户正常状态
                if (isNewUser && StringUtils.isNotBlank(directory.getDefaultUserRole())) {
                    UserRole role = new UserRole(userInfo.getUserCode(), directory.getDefaultUserRole(), topUnit);
                    role.setCreateTime(now);
                    role.setChangeDesc("LDAP同步时默认设置。");
                    userRoleDao.saveNewObject(role);
                }
                // 用户状态正常，设置用户组
                int c = synchroniseUserUnits(attrs, userUnitField, userInfo, topUnit, now, directory, allUnits);
                // Falls back to a link to the tenant's top unit only for a new user that matched
                // no enabled synced group; an existing user with no new links gets nothing.
                if(c == 0 && isNewUser) {
                    UserUnit userUnit = new UserUnit();
                    userUnit.setUnitCode(directory.getTopUnit());
                    userUnit.setUserCode(userInfo.getUserCode());
                    userUnit.setLastUpdateTime(now);
                    userUnit.setRelType("T");
                    userUnit.setUserRank(directory.getDefaultRank());
                    userUnit.setUserStation(directory.getDefaultStation());
                    userUnitDao.saveNewObject(userUnit);
                }
            }

        }
    }

    /**
     * Finds a unit by tenant and unit word. A new unit starts enabled with type "A", takes every
     * mapped field, and then gets topUnit and createTime, so a mapped key cannot override those
     * two. An existing unit is written back only when the incoming name is non-blank and differs
     * from the stored one; changes to other fields alone are not saved.
     */
    private UnitInfo saveOrUpdateUnit(Map<String, String> unitMap, String topUnit, Date now) {
        UnitInfo unitInfo = unitInfoDao.getUnitByWord(topUnit, unitMap.get("unitWord"));
        if (unitInfo == null) {
            unitInfo = new UnitInfo();
            unitInfo.setUnitStatus("T");
            unitInfo.setUnitType("A");
            for (Map.Entry<String, String> ent : unitMap.entrySet()) {
                ReflectionOpt.setFieldValue(unitInfo, ent.getKey(), ent.getValue(), String.class);
            }
            unitInfo.setTopUnit(topUnit);
            unitInfo.setCreateTime(now);
            unitInfoDao.saveNewUnitInfo(unitInfo);
        } else if (!StringUtils.isBlank(unitMap.get("unitName")) && !StringUtils.equals(unitInfo.getUnitName(), unitMap.get("unitName"))) {
            for (Map.Entry<String, String> ent : unitMap.entrySet()) {
                ReflectionOpt.setFieldValue(unitInfo, ent.getKey(), ent.getValue(), String.class);
            }
            unitInfoDao.updateObject(unitInfo);
        }
        return unitInfo;
    }

    /**
     * Builds an unsaved, enabled user of type "M" with a free login name and the tenant-prefixed
     * user word; callers fill the remaining fields and save it.
     */
    private UserInfo createUser(TenantUserDirectory directory, Map<String, String> ldapUserInfo, Date now) {
        UserInfo userInfo = new UserInfo();
        userInfo.setUserStatus("T");
        String loginName = ldapUserInfo.get("loginName");
        // Login names must be unique across all users. On a clash, "_" plus four random characters
        // is appended to the LDAP name, e.g. "alice" becomes "alice_" plus four characters, and
        // this repeats until the name is free.
        while(userInfoDao.isExistsLoginName(null, loginName)) {
            loginName = ldapUserInfo.get("loginName") + "_" + UuidOpt.randomString(4);
        }
        userInfo.setLoginName(loginName);
        userInfo.setCreateTime(now);
        userInfo.setUserType("M");
        // The user word uses the unsuffixed LDAP login name, so later syncs and logins find this
        // user even when its login name got a suffix.
        userInfo.setUserWord(directory.getTopUnit() + ':' + ldapUserInfo.get("loginName"));
        return userInfo;
    }

    /**
     * 同步用户所属的组织机构信息
     * @param attrs        attrs
     * @param userUnitField memberOf等
     * @param userInfo     userInfo
     * @return 新增的用户机构关系数量
     * @throws NamingException NamingException
     */
    private int synchroniseUserUnits(Attributes attrs, String userUnitField,
                                     UserInfo userInfo, String topUnit, Date now, TenantUserDirectory directory,
                                     Map<String, UnitInfo> allUnits
    )
            throws NamingException {
        // Counts only links created in this call; memberships already stored are skipped and not
        // counted, so 0 can also mean every group was already linked.
        int count = 0;
        Attribute members = attrs.get(userUnitField);
        if (members != null) {
            NamingEnumeration<?> ms = members.getAll();
            while (ms.hasMoreElements()) {
                Object member = ms.next();
                String groupName = StringBaseOpt.objectToString(member);
                // Groups not returned by the unit search, and disabled units, are ignored.
                UnitInfo unit = allUnits.get(groupName);
                if (unit != null && "T".equals(unit.getUnitStatus())) {
                    if(userUnitDao.isInUnit(unit.getUnitCode(),
                            userInfo.getUserCode())) {
                        continue;
                    }
                    UserUnit userUnit = new UserUnit();
                    userUnit.setUserUnitId(UuidOpt.getUuidAsString());
                    userUnit.setUnitCode(unit.getUnitCode());
                    userUnit.setUserCode(userInfo.getUserCode());
                    userUnit.setLastUpdateTime(now);
                    // isInTenant is checked before each insert; it gives "F" when the user already
                    // belongs somewhere in the tenant, else "T".
                    userUnit.setRelType(userUnitDao.isInTenant(topUnit,
                            userInfo.getUserCode())? "F" : "T");
                    userUnit.setUserRank(directory.getDefaultRank());
                    userUnit.setUserStation(directory.getDefaultStation());
                    count ++;
                    userUnitDao.saveNewObject(userUnit);

                }
            }
        }
        return count;
    }

    /**
     * Returns the map's values as strings, in the map's iteration order; the keys are not used
     * here.
     */
    private String[] extractFieldNames(Map<String, Object> fieldMap) {
        String[] fieldNames = new String[fieldMap.size()];
        int i = 0;
        for (Object obj : fieldMap.values()) {
            fieldNames[i++] = StringBaseOpt.castObjectToString(obj);
        }
        return fieldNames;
    }

    /**
     * Builds the JNDI settings for a simple bind. userURIFormat is a template over {loginName} and
     * {topUnit}, e.g. "uid={loginName},ou=people" with login "alice" gives "uid=alice,ou=people";
     * without a format the bare login name is the principal.
     */
    @NotNull
    private Properties createUserEnv(TenantUserDirectory directory, String loginName, String password) {
        JSONObject searchParams = directory.getExtProps();
        String userURIFormat = searchParams.getString("userURIFormat");
        if(StringUtils.isBlank(userURIFormat)) {
            userURIFormat = "{loginName}";
        }
        String userURI = Pretreatment.mapTemplateString(userURIFormat,
                CollectionsOpt.createHashMap("loginName", loginName, "topUnit", directory.getTopUnit()));
        Properties env = new Properties();
        // Uses the JDK's built-in LDAP provider; the scheme of the directory URL decides the
        // transport.
        env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
        env.put(Context.SECURITY_AUTHENTICATION, "simple");
        env.put(Context.SECURITY_PRINCIPAL, userURI);
        env.put(Context.SECURITY_CREDENTIALS, password);
        env.put(Context.PROVIDER_URL, directory.getDirectoryUrl());
        return env;
    }

    /**
     * Creating the context performs the bind, so a constructor that returns means the directory
     * accepted the credentials. Any exception, including connection errors, gives false and logs
     * only its message.
     */
    private boolean authenticateUserByLdap(TenantUserDirectory directory, String loginName, String password) {
        if (StringUtils.isEmpty(password)) {
            // 空口令会被目录服务器当作匿名绑定，不能视为认证通过
            return false;
        }
        Properties userEnv = createUserEnv(directory, loginName, password);
        LdapContext userCtx = null;
        try {
            userCtx = new InitialLdapContext(userEnv, null);
            return true;
        } catch (Exception e) {
            logger.error("LDAP用户认证失败 [{}]: {}", loginName, e.getMessage());
            return false;
        } finally {
            closeLdapContext(userCtx);
        }
    }

    /**
     * Close errors are logged and swallowed so they never replace the caller's result or
     * exception.
     */
    private void closeLdapContext(LdapContext ctx) {
        if (ctx != null) {
            try {
                ctx.close();
            } catch (Exception e) {
                logger.error("关闭LDAP连接失败: {}", e.getMessage());
            }
        }
    }

    /**
     * 得到Attribute 属性值的字符串
     *
     * @param attr Attribute
     * @return String
     */
    public static String getAttributeString(Attribute attr) {
        // Attribute.get() yields only the first value, so extra values of a multi-valued attribute
        // are dropped; null is returned for a missing attribute or a read error.
        if (attr == null) {
            return null;
        }
        try {
            return StringBaseOpt.objectToString(attr.get());
        } catch (NamingException e) {
            logger.error(e.getMessage(), e);
            return null;
        }
    }

    /**
     * Result keys are the field-map keys. A key whose attribute is absent is still present with a
     * null value, which is why callers test isBlank rather than containsKey.
     */
    private static Map<String, String> fetchAttributeMap(Attributes attr, Map<String, Object> fieldMap) {
        Map<String, String> valueMap = new HashMap<>(fieldMap.size() + 1);
        for (Map.Entry<String, Object> ent : fieldMap.entrySet()) {
            valueMap.put(ent.getKey(), getAttributeString(attr.get(
                    StringBaseOpt.castObjectToString(ent.getValue()))));
        }
        return valueMap;
    }

    /**
     * 转义LDAP过滤条件中的特殊字符
     */
    private static String escapeLdapFilterValue(String value) {
        if (value == null) {
            return null;
        }
        // Each special filter character becomes a backslash and two hex digits, e.g. "a*b("
        // becomes "a\2ab\28"; other characters are copied unchanged.
        StringBuilder sb = new StringBuilder(value.length());
        for (char ch : value.toCharArray()) {
            switch (ch) {
                case '\\': sb.append("\\5c"); break;
                case '*': sb.append("\\2a"); break;
                case '(': sb.append("\\28"); break;
                case ')': sb.append("\\29"); break;
                case '\0': sb.append("\\00"); break;
                default: sb.append(ch);
            }
        }
        return sb.toString();
    }

    /**
     * Steps run in a fixed order: directory check (710), bind as the user (101), then a local
     * lookup. Only when no local user exists is the directory read with the admin account and a
     * user created, so an existing local user is returned as stored.
     */
    @Override
    public Pair<UserInfo, String> validateLdapCredential(LoginDto loginInfo) {
        TenantUserDirectory directory = tenantUserDirectoryDao.getObjectById(loginInfo.getDirectoryId());
        if (directory == null || StringUtils.isBlank(directory.getDirectoryUrl())) {
            throw new ObjectException(710, I18nSupport.getMessage("error.604.ldap_directory_not_found"));
        }
        // 认证用户
        boolean authenticated = authenticateUserByLdap(directory, loginInfo.getUsername(), loginInfo.getPassword());
        if (!authenticated) {
            throw new ObjectException(101, I18nSupport.getMessage("error.611.ldap_auth_failed"));
        }
        String topUnit = directory.getTopUnit();
        Date now = DatetimeOpt.currentUtilDate();
        UserInfo userInfo = userInfoDao.getUserByUserWord(directory.getTopUnit() + ':' + loginInfo.getUsername());
        if (userInfo == null) {
            Map<String, String> ldapUserInfo = fetchUserLdapInfoByAdmin(directory, loginInfo.getUsername());
            // A null map covers both "no matching entry" and any failure inside the admin lookup.
            if (ldapUserInfo == null || StringUtils.isBlank(ldapUserInfo.get("loginName"))) {
                throw new ObjectException(710, I18nSupport.getMessage("error.604.ldap_user_info_not_found"));
            }
            userInfo = createUserFromLdap(directory, ldapUserInfo, topUnit, now);
        }
        // The right side is the tenant's top unit, which enterpriseLogin puts on the login record.
        return Pair.of(userInfo, topUnit);
    }

    /**
     * Any ObjectException from validation propagates, so no session data or login record is
     * written for a failed login. On success the session is set before the record is saved, with
     * login type "E" and auth level 1.
     */
    @Override
    public UserInfo enterpriseLogin(LoginDto loginInfo, HttpServletRequest request) {
        Pair<UserInfo, String> validated = validateLdapCredential(loginInfo);
        UserInfo userInfo = validated.getLeft();
        String topUnit = validated.getRight();
        LoginInfo logInfo = LoginInfoUtil.createLoginInfo(request, userInfo, loginInfo.getLoginSource(),
                loginInfo.getAutoLogin(), topUnit, loginInfo.getApplicationId());
        logInfo.setLoginType("E");
        logInfo.setAuthLevel(1);
        sessionDataManager.setSessionData(request, userInfo, logInfo);
        loginInfoDao.saveLoginInfo(logInfo);
        return userInfo;
    }

    /**
     * Uses the same search settings and fallbacks as the sync, narrowed to one login name; only
     * the first result is used.
     */
    private Map<String, String> fetchUserLdapInfoByAdmin(TenantUserDirectory directory, String loginName) {
        // 使用管理员账号获取用户信息
        LdapContext ctx = null;
        try {
            Properties env = createUserEnv(directory, directory.getUserName(), directory.fetchUserPassword());
            ctx = new InitialLdapContext(env, null);

            JSONObject searchParams = directory.getExtProps();
            String userSearchBase = StringBaseOpt.castObjectToString(searchParams.getString("userSearchBase"), "CN=Users,DC=com");
            String userSearchFilter = StringBaseOpt.castObjectToString(searchParams.getString("userSearchFilter"), "(&(objectCategory=person)(objectClass=user))");
            String userUnitField = StringBaseOpt.castObjectToString(searchParams.getString("userUnitField"), "memberOf");

            Map<String, Object> userFields = CollectionsOpt.objectToMap(searchParams.get("userFieldMap"));
            String[] userFieldNames = extractFieldNames(userFields);
            String[] allFieldNames = new String[userFieldNames.length + 1];
            System.arraycopy(userFieldNames, 0, allFieldNames, 0, userFieldNames.length);
            allFieldNames[userFieldNames.length] = userUnitField;
            SearchControls searchCtls = new SearchControls();
            searchCtls.setSearchScope(SearchControls.SUBTREE_SCOPE);
            searchCtls.setReturningAttributes(allFieldNames);

            // 构建搜索条件，根据sAMAccountName搜索用户
            String searchFilterWithLogin = "(&" + userSearchFilter + "(sAMAccountName=" + escapeLdapFilterValue(loginName) + "))";
            NamingEnumeration<SearchResult> answer = ctx.search(userSearchBase, searchFilterWithLogin, searchCtls);

            if (!answer.hasMoreElements()) {
                return null;
            }

            SearchResult sr = answer.next();
            Attributes attr = sr.getAttributes();
            Map<String, String> userFieldMap = fetchAttributeMap(attr, userFields);
            Attribute members = attr.get(userUnitField);
            // Every membership value is followed by ";", e.g. groups G1 and G2 give "G1;G2;". The
            // result is stored under the fixed key "memberOf", whatever userUnitField is,
            // replacing any field-map key of that name.
            StringBuilder memberOf = new StringBuilder();
            if (members != null) {
                NamingEnumeration<?> ms = members.getAll();
                while (ms.hasMoreElements()) {
                    Object member = ms.next();
                    String groupName = StringBaseOpt.objectToString(member);
                    memberOf.append(groupName).append(";");
                }
            }
            userFieldMap.put("memberOf", memberOf.toString());
            return userFieldMap;

        } catch (Exception e) {
            logger.error("使用管理员账号获取LDAP用户信息失败 [{}]: {}", loginName, e.getMessage());
            return null;
        } finally {
            closeLdapContext(ctx);
        }
    }

    private UserInfo createUserFromLdap(TenantUserDirectory directory, Map<String, String> ldapUserInfo,
                                        String topUnit, Date now) {
        // Checks the same required fields as the sync, but throws 710 instead of skipping.
        if (StringUtils.isBlank(ldapUserInfo.get("userName")) || StringUtils.isBlank(ldapUserInfo.get("loginName"))) {
            throw new ObjectException(710, I18nSupport.getMessage("error.611.ldap_user_info_incomplete"));
        }
        // 创建用户信息
        UserInfo userInfo = createUser(directory, ldapUserInfo, now);
        setUserFieldValue(userInfo, ldapUserInfo);
        userInfo.setLastUpdateTime(now);
        userInfoDao.saveUserInfo(userInfo);
        // 设置默认用户角色
        if (StringUtils.isNotBlank(directory.getDefaultUserRole())) {
            UserRole role = new UserRole(userInfo.getUserCode(), directory.getDefaultUserRole(), topUnit);
            role.setCreateTime(now);
            role.setChangeDesc("LDAP登录时自动创建。");
            userRoleDao.saveNewObject(role);
        }
        // 设置用户所属组织
        int userUnitCount = 0;
        if (StringUtils.isNotBlank(ldapUserInfo.get("memberOf"))) {
            String[] unitWords = ldapUserInfo.get("memberOf").split(";");
            for (String groupName : unitWords) {
                if (!StringUtils.isBlank(groupName))
                {
                    // Unlike the sync, groups are resolved by a database lookup on unit word,
                    // because no unit map exists at login; a group that was never synced is not
                    // found.
                    UnitInfo unit = unitInfoDao.getUnitByWord(topUnit, groupName);
                    if (unit != null && "T".equals(unit.getUnitStatus())) {
                        // 创建用户组织关系
                        UserUnit userUnit = new UserUnit();
                        userUnit.setUserUnitId(UuidOpt.getUuidAsString());
                        userUnit.setUnitCode(unit.getUnitCode());
                        userUnit.setUserCode(userInfo.getUserCode());
                        userUnit.setLastUpdateTime(now);
                        // The first created link gets "T" and the rest "F", e.g. memberships in
                        // three enabled units give T, F, F.
                        userUnit.setRelType(userUnitCount == 0 ? "T" : "F");
                        userUnit.setUserRank(directory.getDefaultRank());
                        userUnit.setUserStation(directory.getDefaultStation());
                        userUnitDao.saveNewObject(userUnit);
                        userUnitCount++;
                    }
                }
            }
        }
        // When no enabled unit matched, the user is linked to the top unit with "T", so a user
        // created here always has at least one unit.
        if(userUnitCount == 0) {
            // 创建用户组织关系
            UserUnit userUnit = new UserUnit();
            userUnit.setUserUnitId(UuidOpt.getUuidAsString());
            userUnit.setUnitCode(directory.getTopUnit());
            userUnit.setUserCode(userInfo.getUserCode());
            userUnit.setLastUpdateTime(now);
            userUnit.setRelType("T");
            userUnit.setUserRank(directory.getDefaultRank());
            userUnit.setUserStation(directory.getDefaultStation());
            userUnitDao.saveNewObject(userUnit);
        }
        return userInfo;
    }
}
