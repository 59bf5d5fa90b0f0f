/*
 * Drives the running application over HTTP through WebSession to check the data-driven API engine.
 * Each test signs up a fresh developer with a tenant and an app, publishes a flow as an API, then
 * calls it by id, through the gateway route, through its stub data or in a debug session. Flows
 * are JSON graphs of nodes and edges held in text blocks, and results are read from the data field
 * of each JSON reply. JdbcTemplate checks the log and info tables directly. Users and routes get a
 * unique suffix, so tests do not lean on each other's data or order.
 */
package net.evnerix.platform.dde;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONObject;

import net.evnerix.platform.WebSession;
import net.evnerix.platform.config.IdePlatformApplication;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * The data-driven API engine on the started program: published APIs run by id and by route, their
 * flows, and their stub data.
 */
@SpringBootTest(classes = IdePlatformApplication.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class DdeJobsTest {

    /**
     * Random port the server started on; every WebSession in these tests is built on it.
     */
    @LocalServerPort
    int port;

    @Autowired
    JdbcTemplate jdbcTemplate;

    /**
     * Flow start, rows, big, r: it defines three rows, keeps those whose amount is at least the
     * query parameter min, and returns the first URL path value as orderNo along with the kept
     * rows. With min=50, A2 (120) and A3 (80) remain; with min=100 only A2 does.
     */
    private static final String FILTER_FLOW = """
        {"nodes":[{"id":"s","type":"start"},
          {"id":"rows","type":"define","callParams":{"jsonValue":[{"no":"A1","amount":30},{"no":"A2","amount":120},{"no":"A3","amount":80}]}},
          {"id":"big","type":"filter","callParams":{"data":{"__type__":"variable","value":"rows"},
            "filters":[{"filter":"amount >= __request_params.min"}]}},
          {"id":"r","type":"results","callParams":{"data":{"__type__":"template",
            "value":{"orderNo":"${__request_url_params[0]}","rows":"${big}"}}}}],
         "edges":[{"sourceNodeId":"s","targetNodeId":"rows"},{"sourceNodeId":"rows","targetNodeId":"big"},
          {"sourceNodeId":"big","targetNodeId":"r"}]}""";

    /**
     * Branch node b has two outgoing edges, one on the request body's amount being over 100 and
     * one always true. The test expects one way to run, so the reply holds only the key whose node
     * ran: amount 150 gives high, and amount 50 gives low.
     */
    private static final String BRANCH_FLOW = """
        {"nodes":[{"id":"s","type":"start"},{"id":"b","type":"branch"},
          {"id":"high","type":"define","callParams":{"jsonValue":"high"}},
          {"id":"low","type":"define","callParams":{"jsonValue":"low"}},
          {"id":"r","type":"results","callParams":{"data":{"__type__":"template","value":{"high":"${high}","low":"${low}"}}}}],
         "edges":[{"sourceNodeId":"s","targetNodeId":"b"},
          {"sourceNodeId":"b","targetNodeId":"high","expression":"__request_body.amount > 100"},
          {"sourceNodeId":"b","targetNodeId":"low","expression":"true"},
          {"sourceNodeId":"high","targetNodeId":"r"},{"sourceNodeId":"low","targetNodeId":"r"}]}""";

    /**
     * Signs up a unique developer, creates a tenant and an app named shop in it, and returns
     * [topUnit, appId]; the session stays signed in for the calls that follow.
     */
    private String[] developer(WebSession web) throws Exception {
        web.signUp("d" + WebSession.unique(), "Secret#2026");
        String topUnit = web.createTenant();
        String app = web.createApp(topUnit, "shop");
        return new String[]{topUnit, app};
    }

    @Test
    void publishedApiRunsByIdAndByItsRoute() throws Exception {
        WebSession web = new WebSession(port);
        String[] tenantApp = developer(web);
        // gateway routes are one space for every tenant, so each run takes its own
        String route = "/orders" + WebSession.unique();
        // The route pattern ends in {orderNo}, which FILTER_FLOW reads as its first URL parameter.
        String api = web.publishApi(tenantApp[0], tenantApp[1], route + "/{orderNo}", "G", FILTER_FLOW);

        // Run by id, min=50 keeps A2 and A3, so the reply has two rows.
        JSONObject byId = web.get("/dde/run/" + api + "?min=50").getJSONObject("data");
        assertEquals(2, byId.getJSONArray("rows").size(), byId.toJSONString());
        // Through the gateway, X9 fills {orderNo}, and min=100 leaves only A2.
        JSONObject byRoute = web.get("/dde/gateway" + route + "/X9?min=100").getJSONObject("data");
        assertEquals("X9", byRoute.getString("orderNo"));
        assertEquals("A2", byRoute.getJSONArray("rows").getJSONObject(0).getString("no"));
        // Both runs above are logged against the API id with that message text, so the count is
        // two.
        assertEquals(2, jdbcTemplate.queryForObject(
            "select count(*) from F_CALL_API_LOG where TASK_ID = ? and OTHER_MESSAGE = 'ok！'", Integer.class, api));
        // no role holds the API's power: someone not signed in is sent to sign in, a POST finds no route
        assertEquals(302, new WebSession(port).get("/dde/gateway" + route + "/X9").getIntValue("code"));
        assertEquals(404, web.call("POST", "/dde/gateway" + route + "/X9", JSONObject.of()).getIntValue("code"));
    }

    @Test
    void recycledApiRunsOnlyOnceRecoveredAndItsDeveloperPurgesIt() throws Exception {
        WebSession web = new WebSession(port);
        String[] tenantApp = developer(web);
        String route = "/bin" + WebSession.unique();
        String api = web.publishApi(tenantApp[0], tenantApp[1], route, "G", FILTER_FLOW);

        // After recycling, running by id and by route both answer code 604.
        web.call("POST", "/dde/info/recycle/" + api, null);
        assertEquals(604, web.get("/dde/run/" + api + "?min=50").getIntValue("code"));
        assertEquals(604, web.get("/dde/gateway" + route + "?min=50").getIntValue("code"));
        // Recovering makes the gateway answer code 0 again.
        web.call("POST", "/dde/info/recover/" + api, null);
        assertEquals(0, web.get("/dde/gateway" + route + "?min=50").getIntValue("code"));

        web.call("POST", "/dde/info/recycle/" + api, null);
        // Deleting from the bin removes the API's row from F_OPT_API_INFO, as the count of zero
        // after it shows.
        assertEquals(0, web.call("DELETE", "/dde/info/recycle/" + api, null).getIntValue("code"));
        assertEquals(0, jdbcTemplate.queryForObject("select count(*) from F_OPT_API_INFO where OPT_API_ID = ?",
            Integer.class, api));
    }

    @Test
    void branchRunsOneWayAndStubDataFillsItsTemplate() throws Exception {
        WebSession web = new WebSession(port);
        String[] tenantApp = developer(web);
        String route = "/grade" + WebSession.unique();
        // Published with the method letter U, and the gateway is then reached with PUT.
        String api = web.publishApi(tenantApp[0], tenantApp[1], route, "U", BRANCH_FLOW);

        JSONObject high = web.call("PUT", "/dde/gateway" + route, JSONObject.of("amount", 150)).getJSONObject("data");
        assertEquals(JSONObject.of("high", "high"), high);
        JSONObject low = web.call("PUT", "/dde/gateway" + route, JSONObject.of("amount", 50)).getJSONObject("data");
        assertEquals(JSONObject.of("low", "low"), low);

        // Sets stub data whose template reads the query parameter who, and documents who as a
        // query parameter with a default of bob.
        web.call("PUT", "/dde/meta/" + api, JSONObject.of("fakeData", "{\"grade\":\"${__request_params.who}\"}",
            "extProps", JSON.parseObject("{\"params\":[{\"paramName\":\"who\",\"paramIn\":\"query\",\"defaultValue\":\"bob\"}]}")));
        // The stub route's reply body is read straight as the filled template, with grade at its
        // top level rather than under data.
        assertEquals("amy", JSON.parseObject(web.send("PUT", "/dde/fake" + route + "?who=amy", "application/json", "{}")
            .body()).getString("grade"));
        // a documented parameter's default value stands in for a missing request parameter
        assertEquals("bob", JSON.parseObject(web.send("PUT", "/dde/fake" + route, "application/json", "{}")
            .body()).getString("grade"));
    }

    @Test
    void debugSessionPausesAfterEachStepOfTheDraft() throws Exception {
        WebSession web = new WebSession(port);
        String[] tenantApp = developer(web);
        String api = web.publishApi(tenantApp[0], tenantApp[1], "/debug" + WebSession.unique(), "G", FILTER_FLOW);

        // Starting a debug session with min=100 pauses on rows, the first node after start.
        JSONObject started = web.call("POST", "/dde/debug/start", JSONObject.of("optApiId", api,
            "queryParams", JSONObject.of("min", 100))).getJSONObject("data");
        assertEquals("paused", started.getString("status"));
        assertEquals("rows", started.getJSONObject("currentFrame").getString("nodeId"));
        String session = "/dde/debug/" + started.getString("sessionId");
        // stepOver runs rows and pauses on big.
        assertEquals("big", web.call("POST", session + "/command", JSONObject.of("command", "stepOver"))
            .getJSONObject("data").getJSONObject("currentFrame").getString("nodeId"));
        // With no breakpoints, continue runs to the end; only A2 passes min=100, so the result has
        // one row.
        JSONObject completed = web.call("POST", session + "/command", JSONObject.of("command", "continue")).getJSONObject("data");
        assertEquals("completed", completed.getString("status"));
        assertEquals(1, completed.getJSONObject("result").getJSONArray("rows").size());
        // with two breakpoints, continue goes from the second on to the end
        String twice = "/dde/debug/" + web.call("POST", "/dde/debug/start", JSONObject.of("optApiId", api,
            "queryParams", JSONObject.of("min", 100), "breakpoints", java.util.List.of("rows", "big")))
            .getJSONObject("data").getString("sessionId");
        // With rows and big as breakpoints, the session starts paused on rows, and the first
        // continue stops at big.
        assertEquals("big", web.call("POST", twice + "/command", JSONObject.of("command", "continue"))
            .getJSONObject("data").getJSONObject("currentFrame").getString("nodeId"));
        assertEquals("completed", web.call("POST", twice + "/command", JSONObject.of("command", "continue"))
            .getJSONObject("data").getString("status"));
        // another user cannot see the session
        WebSession other = new WebSession(port);
        developer(other);
        // The other developer gets code 604 for the first developer's session path.
        assertEquals(604, other.get(session).getIntValue("code"));
    }

    @Test
    void systemNodesNumberAndFindUsers() throws Exception {
        WebSession web = new WebSession(port);
        String[] tenantApp = developer(web);
        String loginName = web.get("/sys/auth/currentUser").getJSONObject("data").getString("loginName");
        // The flow takes a number from serialNumber with code order, then finds users by the
        // caller's login name, keeping those with userStatus T; the login name is put into the
        // text block by formatted.
        String api = web.publishApi(tenantApp[0], tenantApp[1], "/sys" + WebSession.unique(), "G", """
            {"nodes":[{"id":"s","type":"start"},{"id":"no","type":"serialNumber","callParams":{"codeCode":"order"}},
              {"id":"me","type":"userFilter","callParams":{"params":{"loginName":"%s"},"filters":[{"filter":"userStatus == 'T'"}]}},
              {"id":"r","type":"results","callParams":{"data":{"__type__":"template","value":{"no":"${no}","me":"${me[0].loginName}"}}}}],
             "edges":[{"sourceNodeId":"s","targetNodeId":"no"},{"sourceNodeId":"no","targetNodeId":"me"},
              {"sourceNodeId":"me","targetNodeId":"r"}]}""".formatted(loginName));

        // The first run returns the caller's own login name as me.
        JSONObject first = web.get("/dde/run/" + api).getJSONObject("data");
        assertEquals(loginName, first.getString("me"), first.toJSONString());
        // A second run gets the next number, exactly one more than the first.
        assertEquals(first.getLongValue("no") + 1, web.get("/dde/run/" + api).getJSONObject("data").getLongValue("no"));
    }
}
