/*
 * Exercises the program's data-resource services end to end over HTTP: registering and testing
 * data sources, an application's own H2 database and publishing into it, flat and tree
 * dictionaries with an Excel export and import, check rules and a test of their formula, role
 * formulas over a tenant's users and units, and per-application i18n messages. Each test signs up
 * its own users with unique names and makes its own tenant, so the tests share no records. Success
 * is read from the reply's code, with 0 for success and values such as 403 and 500 for refusals
 * and failures. Two values come from the program's configuration: the directory of file databases,
 * to find the H2 file, and the program's own JDBC URL, used both as a data source to register and
 * to count server connections.
 */
package net.evnerix.platform.resource;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import net.evnerix.platform.WebSession;
import net.evnerix.platform.config.IdePlatformApplication;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.server.LocalServerPort;

/**
 * Data resources on the started program: data sources, dictionaries, check rules, role formulas
 * and an application's i18n messages.
 */
@SpringBootTest(classes = IdePlatformApplication.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class ResourceJobsTest {

    @LocalServerPort
    int port;

    /**
     * Directory under which the program keeps file databases; the H2 file of an application is
     * looked up beneath it.
     */
    @Value("${app.file-db-dir}")
    String fileDbDir;

    /**
     * The program's own JDBC URL; it is registered as a data source, and it is also used directly
     * to count server connections.
     */
    @Value("${jdbc.url}")
    String jdbcUrl;

    private WebSession signedUp(String prefix) throws Exception {
        WebSession web = new WebSession(port);
        web.signUp(prefix + WebSession.unique(), "Secret#2026");
        return web;
    }

    /**
     * Invites the member into the tenant and then has the member accept; neither reply is checked.
     */
    private static void join(WebSession owner, String tenant, WebSession member) {
        owner.call("POST", "/sys/org/inviteUser", JSONObject.of("topUnit", tenant, "userCode", member.userCode(), "unitCode", tenant));
        member.call("POST", "/sys/person/acceptTenant", JSONObject.of("topUnit", tenant));
    }

    @Test
    void dataSourcesAreRegisteredTestedAndAnApplicationGetsItsH2Database() throws Exception {
        WebSession admin = signedUp("s");
        String tenant = admin.createTenant();
        // The registered source points at the program's own database, so the connection test can
        // succeed with these credentials.
        JSONObject mariadb = JSONObject.of("topUnit", tenant, "databaseName", "local", "serviceType", "D",
            "databaseUrl", jdbcUrl, "username", "evnerix", "password", "evnerix");
        JSONObject created = admin.call("POST", "/res/service", mariadb).getJSONObject("data");
        String serviceId = created.getString("serviceId");
        // The reply to creation leaves out the password.
        assertFalse(created.containsKey("password"));
        assertEquals(jdbcUrl, admin.get("/res/service/" + serviceId).getJSONObject("data").getString("databaseUrl"));
        assertEquals(0, admin.call("POST", "/res/service/testConnect", JSONObject.of("topUnit", tenant, "serviceId", serviceId))
            .getIntValue("code"));
        // fluentPut changes mariadb itself and returns it, so this test sends the full body with a
        // wrong password and gets 500, and the outsider's request further down also carries that
        // password.
        assertEquals(500, admin.call("POST", "/res/service/testConnect", mariadb.fluentPut("password", "wrong"))
            .getIntValue("code"));
        assertEquals(0, admin.call("PUT", "/res/service", JSONObject.of("topUnit", tenant, "serviceId", serviceId,
            "databaseName", "renamed", "username", "evnerix")).getIntValue("code"));
        // The tenant has only this one source, so the first listed entry is the renamed one.
        assertEquals("renamed", admin.get("/res/service?topUnit=" + tenant).getJSONObject("data").getJSONArray("objList")
            .getJSONObject(0).getString("databaseName"));
        // an update without the user name keeps the stored one, as it keeps the password
        assertEquals(0, admin.call("PUT", "/res/service", JSONObject.of("topUnit", tenant, "serviceId", serviceId,
            "databaseName", "again")).getIntValue("code"));
        // only the tenant's resource administrators register data sources
        WebSession outsider = signedUp("o");
        // The outsider belongs to no part of this tenant, so registering is refused with 403.
        assertEquals(403, outsider.call("POST", "/res/service", mariadb).getIntValue("code"));
        // a source's pool keeps no idle connections beyond the one used
        int before = connections();
        // Reading the source's metadata opens its pool. After a pause, the difference from the
        // earlier count must be at most 2.
        admin.get("/res/meta/database/" + serviceId);
        Thread.sleep(1500);
        assertTrue(connections() - before <= 2);

        String app = admin.createApp(tenant, "h2");
        // The reply is the new service id, the application id followed by ":H2", and the database
        // lives in the file h2/<app>.mv.db under the file database directory.
        assertEquals(app + ":H2", admin.call("POST", "/res/service/createH2/" + app, null).getString("data"));
        assertTrue(Files.exists(Path.of(fileDbDir, "h2", app + ".mv.db")));
        // Filtering by application lists that one H2 source and nothing else.
        assertEquals(List.of(app + ":H2"), admin.get("/res/service?topUnit=" + tenant + "&applicationId=" + app)
            .getJSONObject("data").getJSONArray("objList").stream().map(r -> ((JSONObject) r).getString("serviceId")).toList());
        // A second create for the same application fails with 500.
        assertEquals(500, admin.call("POST", "/res/service/createH2/" + app, null).getIntValue("code"));
        // a designed table is published into the application's H2 database
        String tableId = admin.call("POST", "/res/table", JSONObject.of("serviceId", app + ":H2", "tableName", "T_NOTE",
            "tableLabelName", "便签", "metadataJson", Map.of("columns", List.of(Map.of("columnName", "ID", "fieldLabelName", "编号",
                "fieldType", "string", "maxLength", 32, "primaryKey", true))))).getJSONObject("data").getString("tableId");
        // Publishing into the H2 source needs the column with its primary key; the whole reply is
        // printed if the code is not 0.
        JSONObject published = admin.call("POST", "/res/table/publish/" + tableId, null);
        assertEquals(0, published.getIntValue("code"), published.toJSONString());

        assertEquals(0, admin.call("DELETE", "/res/service/" + serviceId, null).getIntValue("code"));
        // After deletion the lookup still answers, but with a null data field.
        assertNull(admin.get("/res/service/" + serviceId).get("data"));
    }

    /**
     * Counts the rows of information_schema.processlist for this user. The count includes the
     * connection opened here, and since the count before and the count after each include one, the
     * difference holds only what the program left open.
     */
    private int connections() throws Exception {
        try (Connection conn = DriverManager.getConnection(jdbcUrl, "evnerix", "evnerix");
             ResultSet rs = conn.createStatement().executeQuery("select count(*) from information_schema.processlist")) {
            rs.next();
            return rs.getInt(1);
        }
    }

    @Test
    void dictionariesFlatAndTreeRoundTripThroughExcel() throws Exception {
        WebSession admin = signedUp("d");
        String tenant = admin.createTenant();
        String flat = "C" + WebSession.unique();
        // Type "L" makes a flat catalog, here with one entry, R for red.
        admin.call("POST", "/res/dict", JSONObject.of("catalogCode", flat, "catalogName", "colors", "catalogStyle", "U",
            "catalogType", "L", "topUnit", tenant, "dataDictionaries", List.of(Map.of("dataCode", "R", "dataValue", "red"))));
        String tree = "T" + WebSession.unique();
        // Type "T" makes a tree. The entries are sent as NJ, ZJ, JS, HZ, so a child comes before
        // its parent; the listing below is expected as JS, NJ, ZJ, HZ.
        admin.call("POST", "/res/dict", JSONObject.of("catalogCode", tree, "catalogName", "areas", "catalogStyle", "U",
            "catalogType", "T", "topUnit", tenant, "dataDictionaries", List.of(
                Map.of("dataCode", "NJ", "parentCode", "JS", "dataValue", "Nanjing"), Map.of("dataCode", "ZJ", "dataValue", "Zhejiang"),
                Map.of("dataCode", "JS", "dataValue", "Jiangsu"), Map.of("dataCode", "HZ", "parentCode", "ZJ", "dataValue", "Hangzhou"))));
        // send returns the raw body, so the answer is compared as the text "true".
        assertEquals("true", admin.send("GET", "/res/dict/exists/" + flat, null, null).body());
        assertEquals("red", admin.get("/res/dict/" + flat + "?topUnit=" + tenant).getJSONObject("data")
            .getJSONArray("dataDictionaries").getJSONObject(0).getString("dataValue"));
        // a tree catalog lists each entry after its parent
        assertEquals(List.of("JS", "NJ", "ZJ", "HZ"), codes(admin.get("/res/dict/details/" + tree).getJSONArray("data")));

        // The tree catalog exported as an Excel file, read as raw bytes.
        byte[] xlsx = admin.exchange("GET", "/res/dict/toExcel/" + tree + "?topUnit=" + tenant, null).body();
        // A multipart body is built by hand from a part header with the boundary, the file bytes
        // and the closing boundary ending in "--". The unique boundary keeps it from turning up
        // inside the file bytes.
        String boundary = "b" + WebSession.unique();
        byte[] head = ("--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"d.xlsx\"\r\n\r\n")
            .getBytes(StandardCharsets.UTF_8);
        byte[] tail = ("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8);
        byte[] body = new byte[head.length + xlsx.length + tail.length];
        System.arraycopy(head, 0, body, 0, head.length);
        System.arraycopy(xlsx, 0, body, head.length, xlsx.length);
        System.arraycopy(tail, 0, body, head.length + xlsx.length, tail.length);
        // The tree's export is imported into the flat catalog, not into the tree.
        admin.exchange("POST", "/res/dict/fromExcel/" + flat + "?topUnit=" + tenant, body,
            "Content-Type", "multipart/form-data; boundary=" + boundary);
        JSONArray imported = admin.get("/res/dict/details/" + flat).getJSONArray("data");
        // The flat catalog's own entry R is missing from the expected codes, so the import is
        // expected to replace its entries rather than add to them; sorting removes any dependence
        // on order.
        assertEquals(List.of("HZ", "JS", "NJ", "ZJ"), codes(imported).stream().sorted().toList());
        // The parent link HZ under ZJ is carried through the export and import.
        assertEquals("ZJ", imported.stream().map(e -> (JSONObject) e).filter(e -> "HZ".equals(e.getString("dataCode")))
            .findFirst().orElseThrow().getString("parentCode"));

        // a system catalog (style F) is never deleted; another one is
        String fixed = "F" + WebSession.unique();
        admin.call("POST", "/res/dict", JSONObject.of("catalogCode", fixed, "catalogName", "fixed", "catalogStyle", "F",
            "catalogType", "L", "topUnit", tenant));
        // Style "F" is the style refused here with 403, while the style "U" catalog is deleted and
        // then reported absent.
        assertEquals(403, admin.call("DELETE", "/res/dict/" + fixed, null).getIntValue("code"));
        assertEquals(0, admin.call("DELETE", "/res/dict/" + flat, null).getIntValue("code"));
        assertEquals("false", admin.send("GET", "/res/dict/exists/" + flat, null, null).body());
    }

    /**
     * Collects the dataCode of each entry, in the order given.
     */
    private static List<String> codes(JSONArray entries) {
        return entries.stream().map(e -> ((JSONObject) e).getString("dataCode")).collect(Collectors.toList());
    }

    @Test
    void checkRulesAndTheirTestFormula() throws Exception {
        WebSession admin = signedUp("c");
        String tenant = admin.createTenant();
        // The rule is created with a name only; the update below adds its formula.
        String ruleId = admin.call("POST", "/res/check", JSONObject.of("topUnit", tenant, "ruleName", "mobile"))
            .getJSONObject("data").getString("ruleId");
        admin.call("PUT", "/res/check", JSONObject.of("topUnit", tenant, "ruleId", ruleId, "ruleName", "mobile no",
            "ruleFormula", "isMobile(phone) && length(name) > 2 && match(code, '[A-Z]+')"));
        // The stored rule is read before deletion, so its formula text is still at hand for the
        // tests after it is deleted.
        JSONObject stored = admin.get("/res/check/" + ruleId).getJSONObject("data");
        assertEquals("mobile no", stored.getString("ruleName"));
        assertTrue(admin.get("/res/check/listAll?topUnit=" + tenant).getJSONArray("data").toJSONString().contains(ruleId));
        assertEquals(0, admin.call("DELETE", "/res/check/" + ruleId, null).getIntValue("code"));

        // the stored rule's formula is what the test evaluates
        String formula = stored.getString("ruleFormula");
        // "Tom" has 3 characters, more than 2, and "AB" fits [A-Z]+, so only the phone differs
        // between this call and the next, and it alone turns TRUE into FALSE.
        assertEquals(Boolean.TRUE, admin.call("POST", "/res/check/testFormula", JSONObject.of("formula", formula,
            "params", Map.of("phone", "13912345678", "name", "Tom", "code", "AB"))).get("data"));
        assertEquals(Boolean.FALSE, admin.call("POST", "/res/check/testFormula", JSONObject.of("formula", formula,
            "params", Map.of("phone", "12345", "name", "Tom", "code", "AB"))).get("data"));
        // A formula that cannot be parsed gives code 500.
        assertEquals(500, admin.call("POST", "/res/check/testFormula", JSONObject.of("formula", "a +* b")).getIntValue("code"));
    }

    @Test
    void roleFormulasSelectTheTenantsUsersAndUnits() throws Exception {
        WebSession admin = signedUp("r");
        String tenant = admin.createTenant();
        WebSession leader = signedUp("l");
        WebSession chemist = signedUp("m");
        join(admin, tenant, leader);
        join(admin, tenant, chemist);
        // Sales gets type B and the tag list "front,east"; Lab gets type R and no tags.
        admin.call("POST", "/sys/org/unit", JSONObject.of("topUnit", tenant, "parentUnit", tenant, "unitName", "Sales",
            "unitType", "B", "unitTag", "front,east"));
        admin.call("POST", "/sys/org/unit", JSONObject.of("topUnit", tenant, "parentUnit", tenant, "unitName", "Lab", "unitType", "R"));
        // Maps unit names to codes. Collectors.toMap throws on two units with the same name, so
        // the unit names in the tenant must differ.
        Map<String, String> units = admin.get("/sys/org/list/unit?topUnit=" + tenant).getJSONObject("data").getJSONArray("objList")
            .stream().map(u -> (JSONObject) u).collect(Collectors.toMap(u -> u.getString("unitName"), u -> u.getString("unitCode")));
        String sales = units.get("Sales");
        // Sales holds the leader at rank 3 and the admin as clerk at rank 4; Lab holds the chemist
        // as leader at rank 2.
        admin.call("POST", "/sys/org/userUnit", JSONObject.of("topUnit", tenant, "unitCode", sales, "userCode", leader.userCode(),
            "relType", "F", "userStation", "leader", "postRank", "3"));
        admin.call("POST", "/sys/org/userUnit", JSONObject.of("topUnit", tenant, "unitCode", sales, "userCode", admin.userCode(),
            "relType", "F", "userStation", "clerk", "postRank", "4"));
        admin.call("POST", "/sys/org/userUnit", JSONObject.of("topUnit", tenant, "unitCode", units.get("Lab"),
            "userCode", chemist.userCode(), "relType", "F", "userStation", "leader", "postRank", "2"));

        // The formula is created and then renamed under the same code; the listing shows the new
        // name.
        String code = admin.call("POST", "/res/roleFormula", JSONObject.of("topUnit", tenant, "formulaName", "leaders",
            "roleFormula", "D(U) & GW('leader')")).getJSONObject("data").getString("formulaCode");
        admin.call("PUT", "/res/roleFormula", JSONObject.of("topUnit", tenant, "formulaCode", code, "formulaName", "unit leaders",
            "roleFormula", "D(U) & GW('leader')"));
        assertEquals("unit leaders", admin.get("/res/roleFormula?topUnit=" + tenant).getJSONObject("data").getJSONArray("objList")
            .getJSONObject(0).getString("formulaName"));
        // For the Sales unit only the leader is expected, not the admin, who is a clerk there.
        assertEquals(List.of(leader.userCode()), users(admin.get("/res/roleFormula/viewFormulaUser/" + code + "?unitCode=" + sales)));
        // The chemist in the type R unit is expected, with the admin's own code ruled out in the
        // formula.
        assertEquals(List.of(chemist.userCode()), users(calc(admin, "calcUsers", tenant, "DT('R') & !U('" + admin.userCode() + "')", null)));
        // one level above the signed-in user's rank in Sales, then that level and above
        assertEquals(List.of(leader.userCode()), users(calc(admin, "calcUsers", tenant, "R(U-1)", sales)));
        // Three users are expected here, compared by count alone.
        assertEquals(3, calc(admin, "calcUsers", tenant, "R(U--)", sales).getJSONArray("data").size());
        // the tenant's creator holds its rank code A0 (level 0) in the tenant's own unit; the invited have no rank there
        assertEquals(List.of(admin.userCode()), users(calc(admin, "calcUsers", tenant, "R(U)", tenant)));
        // Sales, the unit with the east tag, is the only unit expected; no unit has type X.
        assertEquals(List.of("Sales"), calc(admin, "calcUnits", tenant, "DL('east') | DT('X')", null).getJSONArray("data").stream()
            .map(u -> ((JSONObject) u).getString("unitName")).toList());
        // A formula that cannot be parsed gives code 500.
        assertEquals(500, calc(admin, "calcUsers", tenant, "D(U) &&& )", null).getIntValue("code"));
        assertEquals(0, admin.call("DELETE", "/res/roleFormula/" + code, null).getIntValue("code"));
    }

    /**
     * The formula is URL-encoded because it holds spaces, quotes, parentheses, "&" and "|", and a
     * bare "&" would split the query. The unit code is added only when one is given.
     */
    private static JSONObject calc(WebSession web, String path, String tenant, String formula, String unitCode) {
        return web.get("/res/roleFormula/" + path + "?topUnit=" + tenant + "&formula=" + URLEncoder.encode(formula, StandardCharsets.UTF_8)
            + (unitCode == null ? "" : "&unitCode=" + unitCode));
    }

    private static List<String> users(JSONObject result) {
        // User codes are sorted, so comparing with a list does not depend on the server's order.
        return result.getJSONArray("data").stream().map(u -> ((JSONObject) u).getString("userCode")).sorted().toList();
    }

    @Test
    void applicationI18nMessages() throws Exception {
        WebSession developer = signedUp("i");
        String tenant = developer.createTenant();
        String app = developer.createApp(tenant, "i18n");
        // The message value maps locale names to text; the update changes the en_US text only.
        developer.call("POST", "/res/i8n", JSONObject.of("applicationId", app, "msgKey", "btn.save",
            "msgValue", Map.of("zh_CN", "保存", "en_US", "Save")));
        developer.call("PUT", "/res/i8n", JSONObject.of("applicationId", app, "msgKey", "btn.save",
            "msgValue", Map.of("zh_CN", "保存", "en_US", "Save it")));
        assertEquals("Save it", developer.get("/res/i8n/" + app + "/btn.save").getJSONObject("data")
            .getJSONObject("msgValue").getString("en_US"));
        assertEquals(1, developer.get("/res/i8n/list/" + app).getJSONObject("data").getJSONArray("objList").size());
        // A newly signed-up user with no part in the application is refused with 403.
        assertEquals(403, signedUp("x").call("POST", "/res/i8n", JSONObject.of("applicationId", app, "msgKey", "x")).getIntValue("code"));
        assertEquals(0, developer.call("DELETE", "/res/i8n/" + app + "/btn.save", null).getIntValue("code"));
        // After deletion the application's list of messages is empty.
        assertTrue(developer.get("/res/i8n/list/" + app).getJSONObject("data").getJSONArray("objList").isEmpty());
    }
}
