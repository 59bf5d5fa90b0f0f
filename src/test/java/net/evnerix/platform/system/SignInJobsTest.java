/*
 * Checks the core sign-in behaviour of the running program through WebSession calls. The tests
 * cover captcha and slide checks, verification codes by SMS and mail, registration rules, login
 * and auto-login, logout, powers within a tenant, lockout, limits on concurrent sessions,
 * own-account changes, the certificate filter, operation logging and the request filters. Each
 * test registers its own user with a unique name. Where the API cannot set up a case, JdbcTemplate
 * seeds rows or ages them directly. Verification codes are read back with WebSession.lastSmsCode
 * and lastMailCode, so a code must be sent before the step that uses it.
 */
package net.evnerix.platform.system;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson2.JSONObject;

import java.net.http.HttpResponse;
import java.util.Random;

import javax.imageio.ImageIO;

import net.evnerix.platform.WebSession;
import net.evnerix.platform.config.IdePlatformApplication;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Sign-in core: captcha, verification codes, registration, own-account changes, login, auto-login,
 * logout, who-am-I, access control, operation log and the request filters, on the started program.
 */
@SpringBootTest(classes = IdePlatformApplication.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class SignInJobsTest {

    private static final String PASSWORD = "Secret#2026";
    /**
     * Shared by every call of phone(), so numbers differ between tests. Clashes are unlikely but
     * possible.
     */
    private static final Random RANDOM = new Random();

    @LocalServerPort
    int port;

    @Autowired
    JdbcTemplate jdbcTemplate;

    @Autowired
    net.evnerix.platform.config.ApplicationProperties applicationProperties;

    private static String phone() {
        // Builds "139" followed by eight zero-padded digits from 0 to 99,999,999. For example, 42
        // gives 13900000042, always eleven digits.
        return "139" + String.format("%08d", RANDOM.nextInt(100_000_000));
    }

    @Test
    void captchaImageCheckAndSlideCheck() throws Exception {
        WebSession web = new WebSession(port);
        HttpResponse<String> image = web.send("GET", "/sys/auth/captcha", null, null);
        assertEquals("image/png", image.headers().firstValue("Content-Type").orElse(null));
        // The captcha is fetched again as raw bytes so ImageIO can check that the body really
        // decodes as an image.
        HttpResponse<byte[]> png = java.net.http.HttpClient.newHttpClient().send(java.net.http.HttpRequest
            .newBuilder(java.net.URI.create("http://localhost:" + port + "/sys/auth/captcha")).build(),
            HttpResponse.BodyHandlers.ofByteArray());
        assertNotNull(ImageIO.read(new java.io.ByteArrayInputStream(png.body())));

        String slide = web.slideCode();
        // A slide code from the helper is twelve characters long.
        assertEquals(12, slide.length());
        assertFalse(web.call("POST", "/sys/auth/checkCaptcha", "\"wrong\"").getBooleanValue("data"));
        // a code is checked once only, right or wrong
        assertFalse(web.send("POST", "/sys/auth/checkCaptcha", "text/plain", slide).body().contains("true"));
        String next = web.slideCode();
        // A newly issued code checks as true when posted once as plain text.
        assertTrue(web.send("POST", "/sys/auth/checkCaptcha", "text/plain", next).body().contains("\"data\":true"));
        // an old slide time is refused
        assertEquals(611, com.alibaba.fastjson2.JSON.parseObject(web.send("POST", "/sys/auth/beginSlide", "text/plain",
            "2020-01-01 00:00:00").body()).getIntValue("code"));
    }

    @Test
    void verificationCodeGoesOutBySmsAndByMail() throws Exception {
        WebSession web = new WebSession(port);
        String mobile = phone();
        assertEquals(0, web.sendVerifyCode(JSONObject.of("verifyType", "R", "verifyChannel", "P",
            "phoneNumber", mobile)).getIntValue("code"));
        String smsCode = WebSession.lastSmsCode(mobile);
        assertNotNull(smsCode);
        // The SMS code that was sent is the one stored against the phone number in f_verify_code.
        assertEquals(smsCode, jdbcTemplate.queryForObject(
            "select RAND_CODE from f_verify_code where VERIFY_ID = ?", String.class, mobile));

        String email = WebSession.unique() + "@example.com";
        assertEquals(0, web.sendVerifyCode(JSONObject.of("verifyType", "R", "verifyChannel", "E",
            "emailId", email)).getIntValue("code"));
        assertEquals(6, WebSession.lastMailCode(email).length());

        // a wrong captcha sends nothing
        JSONObject refused = web.call("POST", "/sys/auth/sendVerifyCode", JSONObject.of("verifyType", "R",
            "verifyChannel", "P", "phoneNumber", phone(), "captchaCode", "nope"));
        // Code 611 marks the captcha refusal.
        assertEquals(611, refused.getIntValue("code"));
    }

    @Test
    void registrationRules() throws Exception {
        WebSession web = new WebSession(port);
        String loginName = "u" + WebSession.unique();
        JSONObject user = web.register(loginName, PASSWORD);
        assertEquals("R", user.getString("userType"));
        // The stored password field is never returned in the new user.
        assertNull(user.get("userPin"));

        // the same login name again is refused
        String email = WebSession.unique() + "@example.com";
        // The mail code sent here is reused by the next three attempts, which each fail for their
        // own reason first.
        web.sendVerifyCode(JSONObject.of("verifyType", "R", "verifyChannel", "E", "emailId", email));
        JSONObject duplicate = web.call("POST", "/sys/person/register", JSONObject.of("loginName", loginName,
            "password", PASSWORD, "verifyChannel", "E", "emailId", email, "verifyCode", WebSession.lastMailCode(email)));
        assertNotEquals(0, duplicate.getIntValue("code"));
        // a weak password is refused
        JSONObject weak = web.call("POST", "/sys/person/register", JSONObject.of("loginName", "w" + WebSession.unique(),
            "password", "abc", "verifyChannel", "E", "emailId", email, "verifyCode", WebSession.lastMailCode(email)));
        assertEquals(611, weak.getIntValue("code"));
        // a code older than ten minutes is refused
        jdbcTemplate.update("update f_verify_code set SEND_TIME = date_sub(now(), interval 11 minute) where VERIFY_ID = ?", email);
        JSONObject expired = web.call("POST", "/sys/person/register", JSONObject.of("loginName", "e" + WebSession.unique(),
            "password", PASSWORD, "verifyChannel", "E", "emailId", email, "verifyCode", WebSession.lastMailCode(email)));
        assertNotEquals(0, expired.getIntValue("code"));
        // None of the three failed attempts created a user with this email.
        assertEquals(0, jdbcTemplate.queryForObject("select count(*) from F_USER_INFO where EMAIL_ID = ?", Integer.class, email));
    }

    @Test
    void loginWhoAmIAutoLoginAndLogout() throws Exception {
        WebSession web = new WebSession(port);
        String loginName = "l" + WebSession.unique();
        String userCode = web.register(loginName, PASSWORD).getString("userCode");

        JSONObject login = web.login(loginName, PASSWORD);
        assertEquals(userCode, login.getJSONObject("data").getString("userCode"));
        assertEquals(0, web.get("/sys/auth/heartbeat").getIntValue("code"));
        JSONObject me = web.get("/sys/auth/currentUser").getJSONObject("data");
        assertEquals(loginName, me.getString("loginName"));
        assertNull(me.get("userPin"));
        JSONObject loginInfo = web.get("/sys/auth/loginInfo").getJSONObject("data");
        assertEquals("P", loginInfo.getString("loginType"));
        assertEquals(userCode, web.get("/sys/auth/clientInfo").getJSONObject("data")
            .getJSONObject("user").getString("userCode"));
        JSONObject details = web.get("/sys/person/userDetails?details=userInfo&details=loginInfo").getJSONObject("data");
        // The access token in userDetails matches the loginInfo one, so both read the same
        // session.
        assertEquals(loginInfo.getString("accessToken"), details.getJSONObject("loginInfo").getString("accessToken"));

        // the stored token signs in a new client
        WebSession other = new WebSession(port);
        // Auto-login needs only the userCode and the stored token. It issues a new token and
        // records login type "A".
        JSONObject auto = other.call("POST", "/sys/auth/autoLogin",
            JSONObject.of("userCode", userCode, "accessToken", loginInfo.getString("accessToken")));
        assertEquals(userCode, auto.getJSONObject("data").getString("userCode"));
        String newToken = other.get("/sys/auth/loginInfo").getJSONObject("data").getString("accessToken");
        assertEquals("A", other.get("/sys/auth/loginInfo").getJSONObject("data").getString("loginType"));

        // logout ends the session and the auto-login token
        assertEquals(0, other.call("POST", "/sys/auth/logout", null).getIntValue("code"));
        // Code 302 in the body means no signed-in session.
        assertEquals(302, other.get("/sys/auth/currentUser").getIntValue("code"));
        JSONObject again = new WebSession(port).call("POST", "/sys/auth/autoLogin",
            JSONObject.of("userCode", userCode, "accessToken", newToken));
        // The new token died with the logout, and code 101 marks the failed auto-login.
        assertEquals(101, again.getIntValue("code"));
    }

    @Test
    void myPowersApisAndModulesInATenant() throws Exception {
        WebSession web = new WebSession(port);
        String loginName = "p" + WebSession.unique();
        String userCode = web.register(loginName, PASSWORD).getString("userCode");
        String tenant = "T" + WebSession.unique();
        String app = "A" + WebSession.unique();
        String role = "R" + WebSession.unique();
        // The tenant and all its rows are written straight to the tables. The user is linked to
        // the tenant, and a role granted only API X is given to the user.
        jdbcTemplate.update("insert into F_USER_UNIT (USER_UNIT_ID, TOP_UNIT, UNIT_CODE, USER_CODE, REL_TYPE) values (?,?,?,?,'T')",
            "UU" + WebSession.unique(), tenant, tenant, userCode);
        jdbcTemplate.update("insert into F_ROLE_INFO (ROLE_CODE, ROLE_NAME, ROLE_TYPE, TOP_UNIT, APPLICATION_ID) values (?,?,'S',?,?)",
            role, "tester", tenant, app);
        jdbcTemplate.update("insert into F_USER_ROLE (USER_CODE, ROLE_CODE, TOP_UNIT) values (?,?,?)", userCode, role, tenant);
        jdbcTemplate.update("insert into F_APPLICATION_INFO (APPLICATION_ID, APP_NAME, TOP_UNIT) values (?,?,?)", app, "app", tenant);
        jdbcTemplate.update("insert into F_MODULE_INFO (MODULE_ID, APPLICATION_ID, MODULE_NAME) values (?,?,'granted')", app + "M1", app);
        jdbcTemplate.update("insert into F_MODULE_INFO (MODULE_ID, APPLICATION_ID, MODULE_NAME) values (?,?,'other')", app + "M2", app);
        jdbcTemplate.update("insert into F_OPT_API_INFO (OPT_API_ID, APPLICATION_ID, MODULE_ID, TOP_UNIT, is_deleted) values (?,?,?,?,'F')",
            app + "X", app, app + "M1", tenant);
        jdbcTemplate.update("insert into F_OPT_API_INFO (OPT_API_ID, APPLICATION_ID, MODULE_ID, TOP_UNIT, is_deleted) values (?,?,?,?,'F')",
            app + "Y", app, app + "M2", tenant);
        jdbcTemplate.update("insert into F_ROLE_POWER (ROLE_CODE, OPT_API_ID) values (?,?)", role, app + "X");
        web.login(loginName, PASSWORD);

        JSONObject power = web.get("/sys/auth/userPower/" + tenant).getJSONObject("data");
        // The user holds the granted role plus the implicit "public" role.
        assertEquals(java.util.Set.of("public", role), new java.util.HashSet<>(power.getJSONArray("userRoles").toJavaList(String.class)));
        assertEquals(java.util.List.of(app), power.getJSONArray("applications").toJavaList(String.class));
        // Of the two APIs only X comes back, and only its module M1 is listed. Module M2 holds API
        // Y, which no role grants.
        assertEquals(java.util.List.of(app + "X"), web.get("/sys/auth/apis/" + app).getJSONArray("data").toJavaList(String.class));
        com.alibaba.fastjson2.JSONArray modules = web.get("/sys/auth/modules/" + app).getJSONArray("data");
        assertEquals(1, modules.size());
        assertEquals(app + "M1", modules.getJSONObject(0).getString("moduleId"));
    }

    @Test
    void lockOutAfterTheSetNumberOfFailedTries() throws Exception {
        WebSession web = new WebSession(port);
        String loginName = "k" + WebSession.unique();
        web.register(loginName, PASSWORD);
        // the message bundle's sentence, with the tries left filled in; the last try leaves none
        for (int i = 4; i > 0; i--) {
            assertEquals("用户名或密码不正确，还可以尝试 " + i + " 次", web.login(loginName, "Wrong#2026").getString("message"));
        }
        assertEquals("用户名或密码不正确", web.login(loginName, "Wrong#2026").getString("message"));
        assertEquals("用户已被锁定", web.login(loginName, PASSWORD).getString("message"));
        assertEquals(302, web.get("/sys/auth/currentUser").getIntValue("code"));
    }

    @Test
    void concurrentWebLoginsKickTheOldestPastTheLimit() throws Exception {
        WebSession first = new WebSession(port);
        String loginName = "s" + WebSession.unique();
        first.register(loginName, PASSWORD);
        first.login(loginName, PASSWORD);
        // Three more logins after the first make four web sessions for one user.
        WebSession[] others = {new WebSession(port), new WebSession(port), new WebSession(port)};
        for (WebSession other : others) {
            assertEquals(0, other.login(loginName, PASSWORD).getIntValue("code"));
        }
        // three web sessions are allowed; the fourth login ended the oldest one
        assertEquals(302, first.get("/sys/auth/currentUser").getIntValue("code"));
        for (WebSession other : others) {
            assertEquals(0, other.get("/sys/auth/currentUser").getIntValue("code"));
        }
    }

    @Test
    void ownAccountChanges() throws Exception {
        WebSession web = new WebSession(port);
        String loginName = "c" + WebSession.unique();
        String email = loginName + "@example.com";
        String userCode = web.register(loginName, PASSWORD).getString("userCode");
        web.login(loginName, PASSWORD);

        // checkId answers 611 for a login name already taken and 0 for a free one.
        assertEquals(611, web.get("/sys/person/checkId/" + loginName).getIntValue("code"));
        assertEquals(0, web.get("/sys/person/checkId/free" + WebSession.unique()).getIntValue("code"));

        assertEquals(0, web.call("PUT", "/sys/person/changePassword", JSONObject.of("userCode", userCode, "password", PASSWORD,
            "newPassword", "Other#2026", "checkCode", web.slideCode())).getIntValue("code"));
        assertEquals(0, web.call("PUT", "/sys/person/updateSelf", JSONObject.of("userName", "New Name")).getIntValue("code"));
        assertEquals("New Name", web.get("/sys/auth/currentUser").getJSONObject("data").getString("userName"));

        String mobile = phone();
        // A code must be sent before each change that uses it. Type "C" goes to the new phone or
        // email.
        web.sendVerifyCode(JSONObject.of("verifyType", "C", "verifyChannel", "P", "userCode", userCode, "phoneNumber", mobile));
        assertEquals(0, web.call("PUT", "/sys/person/changePhone", JSONObject.of("userCode", userCode,
            "verifyChannel", "P", "phoneNumber", mobile, "verifyCode", WebSession.lastSmsCode(mobile))).getIntValue("code"));
        String newEmail = "n" + email;
        web.sendVerifyCode(JSONObject.of("verifyType", "C", "verifyChannel", "E", "userCode", userCode, "emailId", newEmail));
        assertEquals(0, web.call("PUT", "/sys/person/changeEmail", JSONObject.of("userCode", userCode,
            "verifyChannel", "E", "emailId", newEmail, "verifyCode", WebSession.lastMailCode(newEmail))).getIntValue("code"));
        String newLogin = "m" + loginName;
        // Type "V" sends to the account's own email. By now that is newEmail, so the code is read
        // from that inbox.
        web.sendVerifyCode(JSONObject.of("verifyType", "V", "verifyChannel", "E", "userCode", userCode));
        assertEquals(0, web.call("PUT", "/sys/person/changeLoginName", JSONObject.of("userCode", userCode,
            "verifyChannel", "E", "loginName", newLogin, "verifyCode", WebSession.lastMailCode(newEmail))).getIntValue("code"));
        // The phone change reached the user row.
        assertEquals(mobile, jdbcTemplate.queryForObject("select PHONE_NUMBER from F_USER_INFO where USER_CODE = ?",
            String.class, userCode));

        // forgotten password: reset through a code sent to the phone, then sign in with it
        WebSession anonymous = new WebSession(port);
        // The reset runs from a session that is not signed in, and the code goes to the phone set
        // above.
        anonymous.sendVerifyCode(JSONObject.of("verifyType", "F", "verifyChannel", "P", "phoneNumber", mobile));
        assertEquals(0, anonymous.call("PUT", "/sys/person/resetPassword", JSONObject.of("verifyChannel", "P",
            "phoneNumber", mobile, "password", "Reset#2026", "verifyCode", WebSession.lastSmsCode(mobile))).getIntValue("code"));
        assertEquals(userCode, anonymous.login(newLogin, "Reset#2026").getJSONObject("data").getString("userCode"));

        // deregistration closes the account
        anonymous.sendVerifyCode(JSONObject.of("verifyType", "V", "verifyChannel", "E", "userCode", userCode));
        assertEquals(0, anonymous.call("POST", "/sys/person/blankOut", JSONObject.of("userCode", userCode,
            "verifyChannel", "E", "verifyCode", WebSession.lastMailCode(newEmail))).getIntValue("code"));
        // After blankOut, login with the reset password fails with the deregistered-account
        // message.
        assertTrue(new WebSession(port).login(newLogin, "Reset#2026").getString("message").contains("用户已注销"));
    }

    @Test
    void certificateFilterRefusesAnonymousAndOutsiders() throws Exception {
        WebSession web = new WebSession(port);
        assertEquals(302, web.get("/sys/auth/loginInfo").getIntValue("code"));
        String loginName = "f" + WebSession.unique();
        web.register(loginName, PASSWORD);
        web.login(loginName, PASSWORD);
        assertEquals(0, web.get("/sys/auth/loginInfo").getIntValue("code"));
        // Asking for powers in a tenant the user does not belong to gives 403.
        assertEquals(403, web.get("/sys/auth/userPower/T" + WebSession.unique()).getIntValue("code"));
    }

    @Test
    void loginLogoutAndAnnotatedEndpointLeaveLogRows() throws Exception {
        WebSession web = new WebSession(port);
        String loginName = "o" + WebSession.unique();
        String userCode = web.register(loginName, PASSWORD).getString("userCode");
        web.login(loginName, PASSWORD);
        web.call("POST", "/sys/auth/logout", null);
        // Counts the user's auth rows plus user-create rows whose content ends with the login
        // name. The test expects three.
        String sql = "select count(*) from F_OPT_LOG where (OPT_ID = 'auth' and USER_CODE = ?)"
            + " or (OPT_ID = 'user' and OPT_METHOD = 'create' and OPT_CONTENT like ?)";
        int rows = 0;
        // The log rows may be written after the calls return, so the query is polled every 500 ms,
        // up to 60 times or about 30 seconds, until three rows appear.
        for (int i = 0; i < 60 && rows < 3; i++) {
            Thread.sleep(500);
            rows = jdbcTemplate.queryForObject(sql, Integer.class, userCode, "%" + loginName);
        }
        assertEquals(3, rows);
    }

    @Test
    void filtersLimitRequestsAndCleanParameters() throws Exception {
        WebSession web = new WebSession(port);
        String probe = "/sys/third/limit-probe-" + WebSession.unique();
        int last = 0;
        // The loop runs from 0 to the login limit inclusive, so it sends one more request than the
        // limit. With a limit of 10, the eleventh request gets 429.
        for (int i = 0; i <= applicationProperties.getRateLimit().getLoginLimit(); i++) {
            last = web.send("GET", probe, null, null).statusCode();
        }
        assertEquals(429, last);

        String loginName = "x" + WebSession.unique();
        web.register(loginName, PASSWORD);
        web.login(loginName, PASSWORD);
        // The device id holds an encoded script tag. bindInfos must return it HTML-escaped and
        // never as raw markup.
        web.send("POST", "/sys/person/bindClient?deviceType=PC&deviceId=%3Cscript%3Ex%3C/script%3E", null, null);
        String binds = web.send("GET", "/sys/person/bindInfos", null, null).body();
        assertTrue(binds.contains("&lt;script&gt;x&lt;/script&gt;"), binds);
        assertFalse(binds.contains("<script>"));
    }
}
