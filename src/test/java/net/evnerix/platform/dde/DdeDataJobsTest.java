/*
 * Drives the API engine end to end over HTTP. Each test signs up a fresh user, creates a tenant
 * and an app, and registers the MariaDB at DATA_DB as a database resource. It then publishes small
 * flows of nodes and runs them through /dde/run/{id}. Outcomes are checked in the JSON answer,
 * directly in the data database through the rows and execute helpers, and in the platform's own
 * tables through the injected JdbcTemplate. The results and variable helpers build node JSON, and
 * ROWS supplies three fixed rows shared by several tests. Names from WebSession.unique keep tests
 * from clashing on tables, indexes and paths.
 */
package net.evnerix.platform.dde;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.List;
import java.util.Map;

import net.evnerix.platform.WebSession;
import net.evnerix.platform.config.IdePlatformApplication;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * The API engine's data nodes on the started program: SQL on a registered MariaDB, data scopes,
 * Elasticsearch writes, check rules, scripts, loops and timed APIs.
 */
@SpringBootTest(classes = IdePlatformApplication.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class DdeDataJobsTest {

    /**
     * The database name comes from DATA_DB_NAME and defaults to evnerix_data; the same URL is
     * registered with the platform and opened by the JDBC helpers, so both see the same tables.
     */
    private static final String DATA_DB = "jdbc:mariadb://localhost:3306/" + System.getenv().getOrDefault("DATA_DB_NAME", "evnerix_data");

    /**
     * Amounts are 30, 120 and 80. A2 alone has the short phone "123", the one failure the check
     * test expects, and A2 alone exceeds 100, which the branch test relies on.
     */
    private static final String ROWS = """
        {"id":"rows","type":"define","callParams":{"jsonValue":[{"no":"A1","amount":30,"phone":"13912345678"},
          {"no":"A2","amount":120,"phone":"123"},{"no":"A3","amount":80,"phone":"13800000000"}]}}""";

    @LocalServerPort
    int port;

    @Autowired
    JdbcTemplate jdbcTemplate;

    /**
     * The Elasticsearch base URL from the application's own settings; used both to correct the
     * search service and to query the index directly.
     */
    @Value("${elastic-search.server-url}")
    String elasticsearch;

    /**
     * Bundles one signed-in session with the ids it created, so each test works inside its own
     * tenant, app and database resource.
     */
    private record Developer(WebSession web, String tenant, String app, String database) {
        /** A flow of nodes run one after another from start. */
        String publish(String taskType, String... nodes) {
            // Each publish gets a unique path under /data, so one test can publish several APIs
            // into the same app.
            return web.publishApi(tenant, app, "/data" + WebSession.unique(), taskType, WebSession.chain(nodes));
        }
    }

    /**
     * Each step needs the id made by the one before: the session from sign-up, then the tenant,
     * which the app and the database resource are both created in.
     */
    private Developer developer() throws Exception {
        WebSession web = new WebSession(port);
        web.signUp("q" + WebSession.unique(), "Secret#2026");
        String tenant = web.createTenant();
        String app = web.createApp(tenant, "data");
        // Service type D with the DATA_DB URL and credentials; the returned serviceId is what sqlS
        // and sqlE nodes name as databaseId.
        String database = web.call("POST", "/res/service", JSONObject.of("topUnit", tenant, "databaseName", "data",
            "serviceType", "D", "databaseUrl", DATA_DB, "username", "evnerix", "password", "evnerix"))
            .getJSONObject("data").getString("serviceId");
        return new Developer(web, tenant, app, database);
    }

    /**
     * Opens a new connection per call and turns each row into "first:second", for example ORDER_NO
     * A1 with AMOUNT 11 becomes "A1:11.00" because the money column has scale 2.
     */
    private static List<String> rows(String sql) throws Exception {
        try (Connection conn = DriverManager.getConnection(DATA_DB, "evnerix", "evnerix");
             java.sql.ResultSet rs = conn.createStatement().executeQuery(sql)) {
            List<String> rows = new java.util.ArrayList<>();
            while (rs.next()) {
                rows.add(rs.getString(1) + ":" + rs.getString(2));
            }
            return rows;
        }
    }

    /**
     * For setup SQL run outside the platform, such as creating a table the platform never defined.
     */
    private static void execute(String sql) throws Exception {
        try (Connection conn = DriverManager.getConnection(DATA_DB, "evnerix", "evnerix"); Statement st = conn.createStatement()) {
            st.execute(sql);
        }
    }

    /**
     * Final node with id r; its data becomes the data field of the run's answer.
     */
    private static String results(String data) {
        return "{\"id\":\"r\",\"type\":\"results\",\"callParams\":{\"data\":" + data + "}}";
    }

    /**
     * Marks a value to be resolved at run time, such as a node id ("w"), a field of one
     * ("loop.no") or a request part ("__request_params.mode").
     */
    private static String variable(String name) {
        return "{\"__type__\":\"variable\",\"value\":\"" + name + "\"}";
    }

    @Test
    void sqlNodesWriteRunAndQueryTheRegisteredDatabase() throws Exception {
        Developer dev = developer();
        String table = "T_ORD_" + WebSession.unique().toUpperCase();
        // Defines a table with a string primary key ORDER_NO and a money AMOUNT of up to 12 digits
        // with 2 decimals, then publishes it so the table exists in the data database.
        String tableId = dev.web().call("POST", "/res/table", JSONObject.of("serviceId", dev.database(), "tableName", table,
            "metadataJson", Map.of("columns", List.of(Map.of("columnName", "ORDER_NO", "fieldType", "string", "primaryKey", true),
                Map.of("columnName", "AMOUNT", "fieldType", "money", "maxLength", 12, "scale", 2))))).getJSONObject("data").getString("tableId");
        dev.web().call("POST", "/res/table/publish/" + tableId, null);
        // sqlW needs the id from the database's metadata list, not the id of the definition; the
        // new table is taken to be the first entry.
        String metaId = dev.web().get("/res/meta/tables/" + dev.database()).getJSONObject("data").getJSONArray("objList")
            .getJSONObject(0).getString("tableId");

        // Both the write mode and the rows come from the request, so one API serves insert, merge
        // and update; fieldMap pairs the table's properties orderNo and amount with the request
        // fields no and amt.
        String write = dev.publish("P", "{\"id\":\"w\",\"type\":\"sqlW\",\"callParams\":{\"tableId\":\"" + metaId + "\",\"writeType\":"
            + variable("__request_params.mode") + ",\"data\":" + variable("__request_body.rows")
            + ",\"fieldMap\":{\"orderNo\":\"no\",\"amount\":\"amt\"}}}", results(variable("w")));
        // Traced: insert gives A1=10 and A2=20; merge sets A2 to 25 and adds A3=30; update sets A1
        // to 11. That yields A1:11.00, A2:25.00, A3:30.00.
        dev.web().call("POST", "/dde/run/" + write + "?mode=insert", JSONObject.of("rows", List.of(Map.of("no", "A1", "amt", 10),
            Map.of("no", "A2", "amt", 20))));
        dev.web().call("POST", "/dde/run/" + write + "?mode=merge", JSONObject.of("rows", List.of(Map.of("no", "A2", "amt", 25),
            Map.of("no", "A3", "amt", 30))));
        dev.web().call("POST", "/dde/run/" + write + "?mode=update", JSONObject.of("rows", List.of(Map.of("no", "A1", "amt", 11))));
        assertEquals(List.of("A1:11.00", "A2:25.00", "A3:30.00"), rows("select ORDER_NO, AMOUNT from " + table + " order by ORDER_NO"));

        // The named parameters :inc and :no are filled from the query string because
        // isAppendRequestParams is true.
        String run = dev.publish("G", "{\"id\":\"e\",\"type\":\"sqlE\",\"callParams\":{\"databaseId\":\"" + dev.database()
            + "\",\"runSql\":\"update " + table + " set AMOUNT = AMOUNT + :inc where ORDER_NO = :no\",\"isAppendRequestParams\":true}}",
            results(variable("e")));
        dev.web().get("/dde/run/" + run + "?inc=100&no=A3");
        // A3 goes from 30 to 130 and is the only row above 100.
        assertEquals(List.of("A3:130.00"), rows("select ORDER_NO, AMOUNT from " + table + " where AMOUNT > 100"));

        // The bracketed part "and AMOUNT >= :min" applies only when min is sent; whether to page
        // is chosen per request through the paging parameter.
        String query = dev.publish("G", "{\"id\":\"q\",\"type\":\"sqlS\",\"callParams\":{\"databaseId\":\"" + dev.database()
            + "\",\"querySql\":\"select ORDER_NO, AMOUNT from " + table + " where 1=1 [ :min | and AMOUNT >= :min ] order by ORDER_NO\","
            + "\"isAppendRequestParams\":true,\"isPaging\":" + variable("__request_params.paging") + ",\"isReturnPageInfo\":true}}",
            results(variable("q")));
        // min=20 drops A1 (11) and leaves A2 and A3; the columns come back with camel-case keys
        // such as orderNo.
        JSONArray all = dev.web().get("/dde/run/" + query + "?min=20&paging=false").getJSONArray("data");
        assertEquals(List.of("A2", "A3"), all.stream().map(r -> ((JSONObject) r).getString("orderNo")).toList());
        // No min is sent, so all three rows count; with pageSize 2, page 2 holds only A3.
        JSONObject page = dev.web().get("/dde/run/" + query + "?paging=true&pageNo=2&pageSize=2").getJSONObject("data");
        assertEquals(3, page.getJSONObject("pageDesc").getIntValue("totalRows"));
        assertEquals("A3", page.getJSONArray("objList").getJSONObject(0).getString("orderNo"));
        // a page past the last one counts the rows there are
        assertEquals(3, dev.web().get("/dde/run/" + query + "?paging=true&pageNo=3&pageSize=2").getJSONObject("data")
            .getJSONObject("pageDesc").getIntValue("totalRows"));
    }

    @Test
    void aDataScopeGrantedToTheCallersRoleNarrowsTheQuery() throws Exception {
        Developer dev = developer();
        String me = dev.web().userCode();
        String table = "T_SC_" + WebSession.unique().toUpperCase();
        // Afterwards A1 and A3 belong to the caller's user code and A2 to someone else.
        execute("create table " + table + " (NO varchar(10) primary key, BUYER varchar(32))");
        execute("insert into " + table + " values ('A1','" + me + "'),('A2','other'),('A3','" + me + "')");
        String api = dev.publish("G", "{\"id\":\"q\",\"type\":\"sqlS\",\"callParams\":{\"databaseId\":\"" + dev.database()
            + "\",\"querySql\":\"select NO, BUYER from " + table + " order by NO desc\"}}", results(variable("q")));
        // Before any grant, the caller sees all three rows.
        assertEquals(3, dev.web().get("/dde/run/" + api).getJSONArray("data").size());

        // Read from the platform's own table because the scope is created for the module the API
        // was published in.
        String module = jdbcTemplate.queryForObject("select MODULE_ID from F_OPT_API_INFO where OPT_API_ID = ?", String.class, api);
        // The filter uses the caller's user code and unit list as parameters, so one scope narrows
        // each caller to their own rows.
        String scope = dev.web().call("POST", "/dde/optScope", JSONObject.of("moduleId", module, "scopeName", "mine",
            "filterCondition", "BUYER = :userCode or BUYER in (:userUnits)")).getJSONObject("data").getString("optScopeCode");
        dev.web().call("POST", "/sys/power/role", JSONObject.of("roleName", "buyer", "topUnit", dev.tenant(), "roleType", "D"));
        // The new role is taken to be the first in the tenant's role list.
        String role = dev.web().get("/sys/power/topUnitRole/" + dev.tenant()).getJSONArray("data").getJSONObject(0).getString("roleCode");
        // Grants the API to the role under the scope; the caller's queries are narrowed only once
        // the next call gives him the role.
        dev.web().call("POST", "/sys/power/rolePower?topUnit=" + dev.tenant(), JSONObject.of("roleCode", role, "optApiId", api,
            "optScopeCodes", scope));
        dev.web().call("POST", "/sys/power/userRole", JSONObject.of("userCode", me, "roleCode", role, "topUnit", dev.tenant()));
        // the query without {condition} is wrapped, and keeps its own order
        JSONObject mine = dev.web().get("/dde/run/" + api);
        assertEquals(List.of("A3", "A1"), mine.getJSONArray("data").stream().map(r -> ((JSONObject) r).getString("no")).toList(),
            mine.toJSONString());
        // without any unit the caller's empty unit list matches no row
        dev.web().get("/sys/org/userUnits/" + dev.tenant() + "/" + me).getJSONArray("data").forEach(unit ->
            dev.web().call("DELETE", "/sys/org/userUnit/" + ((JSONObject) unit).getString("userUnitId"), null));
        JSONObject noUnits = dev.web().get("/dde/run/" + api);
        assertEquals(List.of("A3", "A1"), noUnits.getJSONArray("data").stream().map(r -> ((JSONObject) r).getString("no")).toList(),
            noUnits.toJSONString());
        // the granted API is the caller's tool in its own tenant only, not in a second tenant he joins
        assertEquals(1, dev.web().get("/dde/meta/mcp-tools?topUnit=" + dev.tenant()).getJSONObject("data").getIntValue("totalCount"));
        // A second user makes another tenant and invites the caller, who accepts; the grant does
        // not follow him there, so that tenant lists no tools.
        WebSession owner = new WebSession(port);
        owner.signUp("o" + WebSession.unique(), "Secret#2026");
        String other = owner.createTenant();
        owner.call("POST", "/sys/org/inviteUser", JSONObject.of("topUnit", other, "userCode", me, "unitCode", other));
        dev.web().call("POST", "/sys/person/acceptTenant", JSONObject.of("topUnit", other));
        assertEquals(0, dev.web().get("/dde/meta/mcp-tools?topUnit=" + other).getJSONObject("data").getIntValue("totalCount"));
    }

    @Test
    void esWriteIndexesRowsIntoElasticsearch() throws Exception {
        Developer dev = developer();
        // registered at a wrong port first, then corrected: the writes go to the corrected address
        String es = dev.web().call("POST", "/res/service", JSONObject.of("topUnit", dev.tenant(), "databaseName", "search",
            "serviceType", "E", "databaseUrl", "http://localhost:1")).getJSONObject("data").getString("serviceId");
        String index = "orders" + WebSession.unique();
        // A ROWS node followed by esW writes the three rows into a unique index; documentId names
        // the row field no.
        String api = dev.publish("G", ROWS, "{\"id\":\"w\",\"type\":\"esW\",\"callParams\":{\"databaseId\":\"" + es
            + "\",\"index\":\"" + index + "\",\"documentId\":\"no\",\"data\":" + variable("rows") + "}}", results(variable("w")));
        assertTrue(dev.web().get("/dde/run/" + api).getIntValue("code") != 0);
        // PUT with the same serviceId changes only the address, and the next run must use the new
        // one to succeed.
        dev.web().call("PUT", "/res/service", JSONObject.of("topUnit", dev.tenant(), "serviceId", es, "databaseName", "search",
            "databaseUrl", elasticsearch));
        assertEquals(0, dev.web().get("/dde/run/" + api).getIntValue("code"));
        // Queries the index directly, bypassing the platform; a term match on no A2 must find the
        // row with amount 120.
        HttpResponse<String> found = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(elasticsearch + "/" + index + "/_search"))
            .header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString("{\"query\":{\"term\":{\"no\":\"A2\"}}}"))
            .build(), HttpResponse.BodyHandlers.ofString());
        assertEquals(120, JSON.parseObject(found.body()).getJSONObject("hits").getJSONArray("hits").getJSONObject(0)
            .getJSONObject("_source").getIntValue("amount"));
    }

    @Test
    void checkRulesScriptsAndLoopsWorkOnTheRows() throws Exception {
        Developer dev = developer();
        // The rule applies isMobile to checkValue; the fault message is what a failing row reports
        // as errorMsg.
        String rule = dev.web().call("POST", "/res/check", JSONObject.of("topUnit", dev.tenant(), "ruleName", "mobile",
            "ruleFormula", "isMobile(checkValue)", "faultMessage", "不是手机号")).getJSONObject("data").getString("ruleId");
        // targetData names the rows dataset, and the rule is applied to each row's phone field;
        // only A2's "123" fails.
        String check = dev.publish("G", ROWS, "{\"id\":\"c\",\"type\":\"check\",\"callParams\":{\"targetData\":\"rows\","
            + "\"checkRules\":[{\"ruleId\":\"" + rule + "\",\"checkField\":\"phone\"}]}}", results(variable("c")));
        JSONArray faults = dev.web().get("/dde/run/" + check).getJSONArray("data");
        assertEquals(1, faults.size());
        assertEquals("123", faults.getJSONObject(0).getString("checkValue"));
        assertEquals("不是手机号", faults.getJSONObject(0).getString("errorMsg"));

        // The JavaScript node doubles each amount (30, 120, 80 give 60, 240, 160); the node with
        // scriptType python keeps the no of rows over 50 (A2 with 120, A3 with 80). The template
        // puts both outputs into one object, and they come back as arrays.
        String scripts = dev.publish("G", ROWS,
            "{\"id\":\"js\",\"type\":\"js\",\"callParams\":{\"scriptText\":\"function runOpt(biz){ var rows = biz.getDataSet('rows');"
                + " var out = []; for (var i = 0; i < rows.size(); i++) { out.push(rows.get(i).get('amount') * 2); } return out; }\"}}",
            "{\"id\":\"py\",\"type\":\"js\",\"callParams\":{\"scriptType\":\"python\",\"scriptText\":\"def runOpt(biz):\\n"
                + "    return [r.get('no') for r in biz.getDataSet('rows') if r.get('amount') > 50]\\n\"}}",
            results("{\"__type__\":\"template\",\"value\":{\"js\":\"${js}\",\"py\":\"${py}\"}}"));
        JSONObject scripted = dev.web().get("/dde/run/" + scripts).getJSONObject("data");
        assertEquals(List.of(60, 240, 160), scripted.getJSONArray("js").toJavaList(Integer.class));
        assertEquals(List.of("A2", "A3"), scripted.getJSONArray("py").toJavaList(String.class));

        // the nodes between cycle and finishCycle run once for each row
        String loop = dev.web().publishApi(dev.tenant(), dev.app(), "/loop" + WebSession.unique(), "G", """
            {"nodes":[{"id":"s","type":"start"},%s,{"id":"loop","type":"cycle","callParams":{"data":%s}},
              {"id":"each","type":"define","callParams":{"jsonValue":{"__type__":"template","value":{"no":"${loop.no}","tax":"${loop.amount * 0.1}"}}}},
              {"id":"end","type":"finishCycle"},%s],
             "edges":[{"sourceNodeId":"s","targetNodeId":"rows"},{"sourceNodeId":"rows","targetNodeId":"loop"},
              {"sourceNodeId":"loop","targetNodeId":"each"},{"sourceNodeId":"each","targetNodeId":"end"},
              {"sourceNodeId":"end","targetNodeId":"r"}]}""".formatted(ROWS, variable("rows"), results(variable("end"))));
        JSONArray taxes = dev.web().get("/dde/run/" + loop).getJSONArray("data");
        assertEquals(List.of("A1", "A2", "A3"), taxes.stream().map(t -> ((JSONObject) t).getString("no")).toList());
        // Index 1 is A2: 120 × 0.1 gives 12.0.
        assertEquals(12.0, taxes.getJSONObject(1).getDoubleValue("tax"));

        // a branch in the body: each round gives the data of the line it took; else is taken when no expression holds
        String branched = dev.web().publishApi(dev.tenant(), dev.app(), "/branch" + WebSession.unique(), "G", """
            {"nodes":[{"id":"s","type":"start"},%s,{"id":"loop","type":"cycle","callParams":{"data":%s}},
              {"id":"b","type":"branch"},
              {"id":"high","type":"define","callParams":{"jsonValue":{"__type__":"template","value":"high ${loop.no}"}}},
              {"id":"low","type":"define","callParams":{"jsonValue":{"__type__":"template","value":"low ${loop.no}"}}},
              {"id":"end","type":"finishCycle"},%s],
             "edges":[{"sourceNodeId":"s","targetNodeId":"rows"},{"sourceNodeId":"rows","targetNodeId":"loop"},
              {"sourceNodeId":"loop","targetNodeId":"b"},{"sourceNodeId":"b","targetNodeId":"low","expression":"else"},
              {"sourceNodeId":"b","targetNodeId":"high","expression":"loop.amount > 100"},
              {"sourceNodeId":"high","targetNodeId":"end"},{"sourceNodeId":"low","targetNodeId":"end"},
              {"sourceNodeId":"end","targetNodeId":"r"}]}""".formatted(ROWS, variable("rows"), results(variable("end"))));
        JSONObject lines = dev.web().get("/dde/run/" + branched);
        assertEquals(List.of("low A1", "high A2", "low A3"), lines.getJSONArray("data").toJavaList(String.class), lines.toJSONString());
    }

    @Test
    void aTimedApiRunsOnItsSchedule() throws Exception {
        Developer dev = developer();
        // The draft is placed in a new module of the app.
        String module = dev.web().call("POST", "/app/module", JSONObject.of("applicationId", dev.app(), "moduleName", "timer"))
            .getJSONObject("data").getString("moduleId");
        // Task type T with a six-field cron whose first field is seconds, so it fires every 2
        // seconds once published.
        String api = dev.web().call("POST", "/dde/info/draft", JSONObject.of("optName", "timer", "topUnit", dev.tenant(),
            "applicationId", dev.app(), "moduleId", module, "taskType", "T", "taskCron", "*/2 * * * * ?",
            "dataOptDescJson", JSON.parseObject("{\"nodes\":[{\"id\":\"s\",\"type\":\"start\"}," + results("\"ok\"") + "],"
                + "\"edges\":[{\"sourceNodeId\":\"s\",\"targetNodeId\":\"r\"}]}"))).getJSONObject("data").getString("optApiId");
        dev.web().call("POST", "/dde/info/publish/" + api, null);
        // An Integer, so it can hold queryForObject's result directly.
        Integer runs = 0;
        // Polls every 250 ms, at most 40 times (about 10 seconds), until the call log has two runs
        // for this task.
        for (int i = 0; i < 40 && runs < 2; i++) {
            Thread.sleep(250);
            runs = jdbcTemplate.queryForObject("select count(*) from F_CALL_API_LOG where TASK_ID = ?", Integer.class, api);
        }
        // Called before the asserts, so the recycle happens whether or not they fail.
        dev.web().call("POST", "/dde/info/recycle/" + api, null);
        assertTrue(runs >= 2, "runs: " + runs);
        // The last run time must have been written by the scheduled runs.
        assertNotNull(jdbcTemplate.queryForObject("select last_run_time from F_OPT_API_INFO where OPT_API_ID = ?",
            java.util.Date.class, api));
    }
}
