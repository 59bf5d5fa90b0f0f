/*
 * Runs single sign-on login against tenant user directories in two steps. generateAuthUrl loads a
 * login-enabled directory and picks the protocol adapter by its directory type. It stores a random
 * state in Redis together with the directory id, the session id and a front redirect path, then
 * asks the adapter for the provider URL, whose callback carries that state. handleCallback must
 * come later in the same HTTP session: it consumes the state once, checks that the directory and
 * session match, lets the adapter resolve the remote user, finds or creates a local user,
 * completes login and returns the redirect path. The adapter map is filled once at startup from
 * the injected adapter list and is only read afterwards.
 */
package net.evnerix.platform.system.service.impl;

import com.alibaba.fastjson2.JSONObject;
import com.centit.support.algorithm.BooleanBaseOpt;
import com.centit.support.algorithm.DatetimeOpt;
import com.centit.support.algorithm.UuidOpt;
import com.centit.support.common.ObjectException;

import jakarta.annotation.PostConstruct;
import jakarta.servlet.http.HttpServletRequest;

import java.net.URI;
import java.net.URISyntaxException;
import java.time.Duration;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.evnerix.platform.config.AuthProperties;
import net.evnerix.platform.framework.common.I18nSupport;
import net.evnerix.platform.framework.session.SessionDataManager;
import net.evnerix.platform.system.dao.LoginInfoDao;
import net.evnerix.platform.system.dao.TenantUserDirectoryDao;
import net.evnerix.platform.system.dao.UserInfoDao;
import net.evnerix.platform.system.dao.UserRoleDao;
import net.evnerix.platform.system.dao.UserUnitDao;
import net.evnerix.platform.system.dto.LoginContext;
import net.evnerix.platform.system.po.TenantUserDirectory;
import net.evnerix.platform.system.po.UserInfo;
import net.evnerix.platform.system.po.UserRole;
import net.evnerix.platform.system.po.UserUnit;
import net.evnerix.platform.system.service.SsoManager;
import net.evnerix.platform.system.sso.SsoProtocolAdapter;
import net.evnerix.platform.system.sso.SsoUserPrincipal;
import net.evnerix.platform.system.utils.LoginSessionHelper;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Strings;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * 统一 SSO 登录编排
 *
 * <ul>
 *   <li>读取允许登录的租户用户目录（{@code canLogin} 为真）</li>
 *   <li>按 {@code directoryType}（协议类型）分发到对应 {@link SsoProtocolAdapter}</li>
 *   <li>拼 {@code serviceUrl = callbackBaseUrl + /sys/sso/callback/{directoryId}} 作为回调地址</li>
 *   <li>state 双重校验：Redis 中存一份，回调时按 state 取出并比对 sessionId</li>
 *   <li>JIT 首登建号：按 {@code TOP_UNIT:TYPE:SUBJECT} 查本地，不存在则建号 + 默认角色 + 归属</li>
 *   <li>收敛到 {@link LoginSessionHelper#completeLogin} 完成登录</li>
 * </ul>
 */
@Service("ssoManager")
@Transactional
public class SsoManagerImpl implements SsoManager {

    private static final Logger logger = LoggerFactory.getLogger(SsoManagerImpl.class);

    /** Redis state key 前缀 */
    private static final String STATE_KEY_PREFIX = "sso:state:";
    /** 回调路径相对 callbackBaseUrl 的追加路径 */
    private static final String CALLBACK_PATH = "/sys/sso/callback/";

    @Autowired
    private TenantUserDirectoryDao tenantUserDirectoryDao;
    @Autowired
    private UserInfoDao userInfoDao;
    @Autowired
    private UserRoleDao userRoleDao;
    @Autowired
    private UserUnitDao userUnitDao;
    @Autowired
    private SessionDataManager sessionDataManager;
    @Autowired
    private LoginInfoDao loginInfoDao;
    @Autowired
    private AuthProperties authProperties;
    /**
     * Holds the short-lived state entries; the qualifier selects the Redis template bean named
     * cacheRedisTemplate rather than any other StringRedisTemplate.
     */
    @Autowired
    @Qualifier("cacheRedisTemplate")
    private StringRedisTemplate cacheRedisTemplate;

    /** 协议适配器注入列表；按 protocol() 索引 */
    @Autowired
    private List<SsoProtocolAdapter> adapters;
    /** 内部协议 → 适配器映射；避免每次请求都遍历 list 按 equals 比较 */
    private final Map<String, SsoProtocolAdapter> adapterByProtocol = new HashMap<>();

    /**
     * Runs once after injection; if two adapters report the same protocol string, the one later in
     * the list overwrites the earlier entry.
     */
    @PostConstruct
    public void init() {
        for (SsoProtocolAdapter adapter : adapters) {
            adapterByProtocol.put(adapter.protocol(), adapter);
        }
    }

    // ==================== §1 生成跳转 ====================

    @Override
    public String generateAuthUrl(String directoryId,
                                  String frontRedirectUri,
                                  HttpServletRequest request) {
        // Directory load, adapter lookup, base URL resolution and redirect check can each throw,
        // and all run before anything is written to Redis.
        TenantUserDirectory directory = loadDirectory(directoryId);
        SsoProtocolAdapter adapter = requireAdapter(directory.getDirectoryType());
        String callbackBaseUrl = resolveCallbackBaseUrl(request);
        // A blank front path becomes null here and is stored as null, so the callback later falls
        // back to the configured default.
        String safeRedirectUri = validateFrontRedirectUri(frontRedirectUri);

        // state 双重校验：生成时写 Redis（带 sessionId + redirectUri），回调时比对
        String state = UuidOpt.getUuidAsString22();
        JSONObject statePayload = new JSONObject();
        statePayload.put("directoryId", directoryId);
        // getSession(true) creates a session if none exists, so the callback can require the same
        // session id; the browser must send that session back on the callback.
        statePayload.put("sessionId", request.getSession(true).getId());
        statePayload.put("redirectUri", safeRedirectUri);
        // 记录创建时间
        statePayload.put("createdAt", System.currentTimeMillis());
        // TTL is clamped to at least one second: a configured 300 gives 300 s, while 0 or -5 gives
        // 1 s.
        cacheRedisTemplate.opsForValue().set(
                STATE_KEY_PREFIX + state,
                statePayload.toJSONString(),
                Duration.ofSeconds(Math.max(1, authProperties.getSso().getStateExpireSeconds())));

        // The callback URL is base + "/sys/sso/callback/" + directoryId + "?state=" + state;
        // handleCallback rebuilds it with the same formula.
        String callbackServiceUrl = callbackBaseUrl + CALLBACK_PATH + directoryId + "?state=" + state;
        // extProps never passes null to the adapter.
        return adapter.buildAuthUrl(extProps(directory), callbackServiceUrl, state);
    }

    // ==================== §2 处理回调 ====================

    @Override
    public String handleCallback(String directoryId, HttpServletRequest request) {
        TenantUserDirectory directory = loadDirectory(directoryId);
        SsoProtocolAdapter adapter = requireAdapter(directory.getDirectoryType());

        // 1. state 校验：存在性 + 一次性消费 + sessionId 比对
        String state = request.getParameter("state");
        // A blank state is rejected before Redis is touched.
        if (StringUtils.isBlank(state)) {
            throw new ObjectException(I18nSupport.getMessage("error.611.sso_state_invalid"));
        }
        // 一次性消费：不论校验结果如何都清掉，避免攻击者重放
        String stateValue = cacheRedisTemplate.opsForValue().getAndDelete(STATE_KEY_PREFIX + state);
        JSONObject statePayload;
        try {
            // A missing or unparsable stored value becomes null and is rejected below with the
            // same message as an unknown state.
            statePayload = StringUtils.isBlank(stateValue) ? null : JSONObject.parseObject(stateValue);
        } catch (Exception ignore) {
            statePayload = null;
        }
        // The directory id in the callback path must equal the one stored with the state, compared
        // case-sensitively.
        if (statePayload == null
                || !Strings.CS.equals(directoryId, statePayload.getString("directoryId"))) {
            throw new ObjectException(I18nSupport.getMessage("error.611.sso_state_invalid"));
        }
        String initiatingSessionId = statePayload.getString("sessionId");
        // getSession(false) never creates a session, so a callback arriving without one fails, as
        // does one whose session id differs from the id recorded in generateAuthUrl.
        if (StringUtils.isBlank(initiatingSessionId) || request.getSession(false) == null
                || !Strings.CS.equals(initiatingSessionId, request.getSession(false).getId())) {
            throw new ObjectException(I18nSupport.getMessage("error.611.sso_state_invalid"));
        }

        // 2. 协议适配器处理回调
        String callbackBaseUrl = resolveCallbackBaseUrl(request);
        // Built with the same formula as in generateAuthUrl; if the callback base setting or proxy
        // headers differ between the two requests, the two strings differ.
        String callbackServiceUrl = callbackBaseUrl + CALLBACK_PATH + directoryId + "?state=" + state;
        SsoUserPrincipal principal = adapter.handleCallback(
                extProps(directory), callbackServiceUrl, request);

        // 3. 按 userWord 查本地用户
        String topUnit = directory.getTopUnit();
        // For example, top unit U1, type CAS and subject alice give the key "U1:CAS:alice".
        String userWord = buildUserWord(topUnit, directory.getDirectoryType(), principal.getSubject());
        UserInfo userInfo = userInfoDao.getUserByUserWord(userWord);
        // The first login for a key creates the user; an existing user with status "F" is refused,
        // and every other status proceeds to login.
        if (userInfo == null) {
            userInfo = createUserFromSso(directory, principal, topUnit, DatetimeOpt.currentUtilDate());
        } else if ("F".equals(userInfo.getUserStatus())) {
            throw new ObjectException(I18nSupport.getMessage("error.611.user_deregistered"));
        }

        // 4. 完成登录（复用 LoginSessionHelper.completeLogin）
        LoginContext ctx = LoginContext.builder()
                .loginSource(adapter.protocol())
                .autoLogin(false)
                .topUnit(topUnit)
                .applicationId(null)
                .methodCode("E")
                .authLevel(1)
                .build();
        // The login source recorded is the adapter's protocol string; method code and auth level
        // are fixed for every SSO login.
        LoginSessionHelper.completeLogin(request, userInfo, ctx, sessionDataManager, loginInfoDao);

        // 5. 返回前端跳转 URL（= state 里记录的 redirectUri）
        String defaultRedirectUri = validateFrontRedirectUri(authProperties.getSso().getDefaultRedirectUri());
        // The stored path wins when non-blank; otherwise the default is used, which is null if the
        // default setting is blank.
        return StringUtils.defaultIfBlank(statePayload.getString("redirectUri"), defaultRedirectUri);
    }

    // ==================== 私有工具 ====================

    private TenantUserDirectory loadDirectory(String directoryId) {
        TenantUserDirectory directory = tenantUserDirectoryDao.getObjectById(directoryId);
        if (directory == null
                || !BooleanBaseOpt.castObjectToBoolean(directory.getCanLogin(), false)) {
            throw new ObjectException(I18nSupport.getMessage("error.611.sso_directory_not_found"));
        }
        return directory;
    }

    private SsoProtocolAdapter requireAdapter(String directoryType) {
        // The lookup is by exact directory type; an unknown type throws with the type included in
        // the message.
        SsoProtocolAdapter adapter = adapterByProtocol.get(directoryType);
        if (adapter == null) {
            throw new ObjectException(I18nSupport.getMessage("error.611.sso_protocol_unsupported", directoryType));
        }
        return adapter;
    }

    /** 取目录扩展 JSON（为空时返回空 JSONObject） */
    private JSONObject extProps(TenantUserDirectory directory) {
        return directory.getExtProps() != null ? directory.getExtProps() : new JSONObject();
    }

    /**
     * 回调根地址解析优先级：
     * <ol>
     *   <li>{@code sso.callbackBaseUrl} 非空：显式配置</li>
     *   <li>反向代理已注入标准头：优先使用 {@code X-Forwarded-Proto}</li>
     *   <li>兜底：{@code request.getScheme()} + 服务器名端口</li>
     * </ol>
     */
    private String resolveCallbackBaseUrl(HttpServletRequest req) {
        if (StringUtils.isNotBlank(authProperties.getSso().getCallbackBaseUrl())) {
            // Trims whitespace and removes one trailing slash, so a configured base ending in "/"
            // does not produce "//sys/sso/callback".
            String configured = Strings.CS.removeEnd(authProperties.getSso().getCallbackBaseUrl().trim(), "/");
            try {
                URI uri = new URI(configured);
                // The configured base must be absolute, have a host and use http or https, with no
                // user-info part and no fragment; parse errors and these failures both surface as
                // the state-invalid error.
                if (!uri.isAbsolute()
                        || uri.getHost() == null
                        || uri.getUserInfo() != null
                        || uri.getFragment() != null
                        || (!"http".equalsIgnoreCase(uri.getScheme()) && !"https".equalsIgnoreCase(uri.getScheme()))) {
                    throw new URISyntaxException(configured, "invalid callback base URL");
                }
                return configured;
            } catch (URISyntaxException ex) {
                throw new ObjectException(I18nSupport.getMessage("error.611.sso_state_invalid"));
            }
        }
        // A non-blank X-Forwarded-Proto overrides the request scheme; host and port still come
        // from the request itself.
        String scheme = StringUtils.defaultIfBlank(req.getHeader("X-Forwarded-Proto"), req.getScheme());
        if (!"http".equalsIgnoreCase(scheme) && !"https".equalsIgnoreCase(scheme)) {
            throw new ObjectException(I18nSupport.getMessage("error.611.sso_state_invalid"));
        }
        int port = req.getServerPort();
        StringBuilder sb = new StringBuilder().append(scheme).append("://")
                .append(req.getServerName());
        // serverPort 为 0 或 http 80 / https 443 时不追加端口
        if (port > 0
                && !("http".equals(scheme) && port == 80)
                && !("https".equals(scheme) && port == 443)) {
            sb.append(":").append(port);
        }
        // The context path is empty for an application deployed at the root.
        sb.append(req.getContextPath());
        return sb.toString();
    }

    /** 校验 SSO state 中暂存的前端重定向地址，只允许站内相对路径，防止开放重定向。 */
    private String validateFrontRedirectUri(String redirectUri) {
        // Blank input means no redirect and returns null instead of throwing.
        if (StringUtils.isBlank(redirectUri)) {
            return null;
        }
        String value = redirectUri.trim();
        // Accepts paths such as "/home?tab=1"; rejects absolute URLs, protocol-relative "//x",
        // anything containing a backslash, and values with control characters such as newlines.
        if (!value.startsWith("/")
                || value.startsWith("//")
                || value.indexOf('\\') >= 0
                || value.chars().anyMatch(Character::isISOControl)) {
            throw new ObjectException(I18nSupport.getMessage("error.611.sso_state_invalid"));
        }
        return value;
    }

    /** 拼 userWord 字符串：{TOP_UNIT}:{TYPE}:{SUBJECT}，与 UserInfoDao.getUserByUserWord 格式一致 */
    public static String buildUserWord(String topUnit, String directoryType, String subject) {
        // Public and static so lookup and creation build the same key; a null part becomes the
        // text "null" through string concatenation.
        return topUnit + ":" + directoryType + ":" + subject;
    }

    /**
     * JIT 首登建号：默认角色 + 归属顶级单位。
     */
    private UserInfo createUserFromSso(TenantUserDirectory directory,
                                       SsoUserPrincipal principal,
                                       String topUnit,
                                       Date now) {
        // 登录名：优先用 principal.username，必要时加随机后缀避免冲突
        String baseLoginName = StringUtils.defaultIfBlank(principal.getUsername(), principal.getSubject());
        String loginName = baseLoginName;
        // For example, if "alice" is taken, "alice_" plus four random characters is tried,
        // repeating until a free name is found; each retry appends to the base name, so suffixes
        // never pile up.
        while (userInfoDao.isExistsLoginName(null, loginName)) {
            loginName = baseLoginName + "_" + UuidOpt.randomString(4);
        }

        UserInfo userInfo = new UserInfo();
        userInfo.setUserStatus("T");
        userInfo.setLoginName(loginName);
        userInfo.setUserName(StringUtils.defaultIfBlank(principal.getDisplayName(), loginName));
        userInfo.setEmailId(principal.getEmail());
        userInfo.setPhoneNumber(principal.getMobile());
        userInfo.setUserType("M");
        userInfo.setUserWord(buildUserWord(topUnit, directory.getDirectoryType(), principal.getSubject()));
        userInfo.setCreateTime(now);
        userInfo.setLastUpdateTime(now);
        // The role and unit rows below read userInfo.getUserCode() after this save, so the save
        // must come first.
        userInfoDao.saveUserInfo(userInfo);

        // 默认角色
        if (StringUtils.isNotBlank(directory.getDefaultUserRole())) {
            UserRole role = new UserRole(userInfo.getUserCode(), directory.getDefaultUserRole(), topUnit);
            role.setCreateTime(now);
            role.setChangeDesc(directory.getDirectoryType() + " 单点登录时自动创建。");
            userRoleDao.saveNewObject(role);
        }

        // 默认归属
        UserUnit userUnit = new UserUnit();
        userUnit.setUserUnitId(UuidOpt.getUuidAsString());
        userUnit.setUnitCode(topUnit);
        userUnit.setUserCode(userInfo.getUserCode());
        userUnit.setTopUnit(topUnit);
        userUnit.setRelType("T");
        userUnit.setUserRank(directory.getDefaultRank());
        userUnit.setUserStation(directory.getDefaultStation());
        userUnit.setLastUpdateTime(now);
        userUnitDao.saveNewObject(userUnit);

        // Logs the protocol type, new user code and subject so an automatically created account
        // can be traced to its SSO identity.
        logger.info("{} 单点登录 JIT 建号, userCode={}, subject={}",
                directory.getDirectoryType(), userInfo.getUserCode(), principal.getSubject());
        return userInfo;
    }
}
