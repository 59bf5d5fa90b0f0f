/*
 * Drives the running application over HTTP as several signed-up users and checks the workflow
 * engine's task lists, delegations, hand-overs, instance views, the API engine's workflow nodes
 * and the stage timer. Each test starts from team(), which builds a new tenant with an owner and
 * two invited members, an application, a module and a published leave flow, so no two tests share
 * users, tenants or flows. The Team record holds those sessions and ids and offers helpers that
 * start and submit instances, look up node instances, list tasks and run one workflow node through
 * a freshly published API. JdbcTemplate reads check columns the HTTP answers don't show, and the
 * stage timer is run by calling doFlowTimerJob directly.
 */
package net.evnerix.platform.workflow;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;

import java.util.List;
import java.util.Map;

import net.evnerix.platform.WebSession;
import net.evnerix.platform.config.IdePlatformApplication;
import net.evnerix.platform.workflow.service.FlowTimedTask;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Task lists, delegation, hand-over, instance views, the API engine's workflow nodes and the stage
 * timer, on the started program.
 */
@SpringBootTest(classes = IdePlatformApplication.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class FlowTaskJobsTest {

    /** apply (in stage st1), then the boss when days > 3, else the team lead (in stage st1 too) */
    private static final String FLOW = """
        {"nodeList":[{"nodeId":"s","nodeType":"A"},{"nodeId":"apply","nodeType":"C","nodeCode":"apply","nodeName":"apply","stageCode":"st1"},
          {"nodeId":"r","nodeType":"R","routerType":"D"},
          {"nodeId":"boss","nodeType":"C","nodeCode":"boss","nodeName":"boss","roleType":"BJ","roleCode":"boss"},
          {"nodeId":"lead","nodeType":"C","nodeCode":"lead","nodeName":"lead","roleType":"BJ","roleCode":"lead","stageCode":"st1"},{"nodeId":"e","nodeType":"F"}],
         "lineList":[{"from":"s","to":"apply"},{"from":"apply","to":"r"},{"from":"r","to":"boss","lineAttrs":{"condition":"days > 3"}},
          {"from":"r","to":"lead"},{"from":"boss","to":"e"},{"from":"lead","to":"e"}]}""";

    /**
     * Random port picked by the web environment; every WebSession of the tests is pointed at it.
     */
    @LocalServerPort
    int port;

    /**
     * Reads columns straight from the tables, such as the grantor of a node instance, instance
     * states and stage timer statuses.
     */
    @Autowired
    JdbcTemplate jdbcTemplate;

    /**
     * Called directly so the timer test runs exactly one pass at a known moment instead of waiting
     * for flowTaskJob.
     */
    @Autowired
    FlowTimedTask flowTimedTask;

    /**
     * One test's fixture: web is the owner's session and member is the session of the user whose
     * code is second; owner, second and third are user codes. Every helper sends its requests
     * through the owner's session.
     */
    private record Team(WebSession web, WebSession member, String tenant, String app, String module, String flowCode,
                        String owner, String second, String third) {
        /** an instance whose apply node is submitted with days; boss is second, leads are second and third */
        String submitted(int days) {
            // The role users are fixed here, so days alone decides the route: with days 5 the
            // router's "days > 3" line leads to boss (second only), with days 1 to lead (second
            // and third).
            String inst = web.call("POST", "/flow/engine/createInstance", JSONObject.of("flowCode", flowCode, "unitCode", tenant,
                "flowOptName", "leave " + days, "flowRoleUsers", Map.of("boss", List.of(second), "lead", List.of(second, third))))
                .getJSONObject("data").getString("flowInstId");
            // The days variable is given when apply is submitted, so the router reads it as the
            // instance leaves apply.
            web.call("POST", "/flow/engine/submitOpt", JSONObject.of("nodeInstId", node(inst, "apply").getString("nodeInstId"),
                "variables", Map.of("days", days)));
            return inst;
        }

        JSONObject node(String inst, String nodeCode) {
            // Takes the first node instance with this code; the tests only ask for nodes that the
            // route taken has created.
            return web.get("/flow/engine/nodeInstances/" + inst + "/" + nodeCode).getJSONArray("data").getJSONObject(0);
        }

        List<String> tasks(String kind, String userCode) {
            // Each task becomes "flowOptName/nodeCode", for example "leave 5/boss", and the list
            // is sorted so the assertions don't depend on the server's order.
            return web.get("/flow/task/" + kind + "?applicationId=" + app + "&userCode=" + userCode).getJSONObject("data")
                .getJSONArray("objList").stream().map(t -> ((JSONObject) t).getString("flowOptName") + "/" + ((JSONObject) t)
                    .getString("nodeCode")).sorted().toList();
        }

        /** runs one workflow node in a published API */
        JSONObject dde(String type, Map<String, Object> params) {
            // Three nodes run in a line: start, then node w of the given type with params as its
            // call parameters, then a results node whose data is the variable w, so the run
            // answers with w's output under data.
            String flow = "{\"nodes\":[{\"id\":\"s\",\"type\":\"start\"},{\"id\":\"w\",\"type\":\"" + type + "\",\"callParams\":"
                + JSON.toJSONString(params) + "},{\"id\":\"r\",\"type\":\"results\",\"callParams\":{\"data\":"
                + "{\"__type__\":\"variable\",\"value\":\"w\"}}}],\"edges\":[{\"sourceNodeId\":\"s\",\"targetNodeId\":\"w\"},"
                + "{\"sourceNodeId\":\"w\",\"targetNodeId\":\"r\"}]}";
            // Every call publishes a new module and API under a unique route and then runs it once
            // with an empty json body.
            return web.call("POST", "/dde/run/" + web.publishApi(tenant, app, "/wf" + WebSession.unique(), "P", flow), new JSONObject());
        }
    }

    private Team team() throws Exception {
        WebSession web = new WebSession(port);
        web.signUp("t" + WebSession.unique(), "Secret#2026");
        String tenant = web.createTenant();
        // Each member signs up in its own session, is invited by the owner into the tenant's top
        // unit and only then accepts the tenant.
        WebSession[] members = new WebSession[2];
        for (int i = 0; i < 2; i++) {
            members[i] = new WebSession(port);
            members[i].signUp("t" + WebSession.unique(), "Secret#2026");
            web.call("POST", "/sys/org/inviteUser", JSONObject.of("topUnit", tenant, "userCode", members[i].userCode(), "unitCode", tenant));
            members[i].call("POST", "/sys/person/acceptTenant", JSONObject.of("topUnit", tenant));
        }
        String app = web.createApp(tenant, "tasks");
        String module = web.call("POST", "/app/module", JSONObject.of("applicationId", app, "moduleName", "m", "isInToolbar", "T"))
            .getJSONObject("data").getString("moduleId");
        // The draft flow is created in the new module and its code is read back from that module's
        // draft list, which holds only this draft.
        web.call("POST", "/flow/define/draft", JSONObject.of("flowName", "leave", "moduleId", module));
        String code = web.get("/flow/define/draft/query?moduleId=" + module).getJSONObject("data").getJSONArray("objList")
            .getJSONObject(0).getString("flowCode");
        // The draft gets the FLOW graph and is tied to the tenant and application, then published
        // so instances can be created from its code.
        web.call("PUT", "/flow/define/draft", JSONObject.of("flowCode", code, "flowJsonDesc", JSON.parseObject(FLOW),
            "topUnit", tenant, "applicationId", app));
        web.call("POST", "/flow/define/publish/" + code, null);
        // member is members[0], the same user as second; third is members[1].
        return new Team(web, members[0], tenant, app, module, code, web.userCode(), members[0].userCode(), members[1].userCode());
    }

    @Test
    void taskListsShowWhoCanActOnWhat() throws Exception {
        Team team = team();
        // Days 5 sends the first instance to boss, held by second alone; days 1 sends the other to
        // lead, held by second and third.
        String first = team.submitted(5);
        team.submitted(1);
        // The boss node, assigned to second alone, is in second's static list, while the lead node
        // shared with third is in third's dynamic list; second's userTasks hold both.
        assertEquals(List.of("leave 5/boss"), team.tasks("staticTasks", team.second()));
        assertEquals(List.of("leave 1/lead"), team.tasks("dynamicTasks", team.third()));
        assertEquals(List.of("leave 1/lead", "leave 5/boss"), team.tasks("userTasks", team.second()));
        assertEquals(List.of("leave 5/boss"), team.tasks("staticAndGrantorTasks", team.second()));
        // The owner submitted both apply nodes, so both count as completed; with no delegation
        // yet, third has no grantor tasks.
        assertEquals(List.of("leave 1/apply", "leave 5/apply"), team.tasks("completeTasks", team.owner()));
        assertEquals(List.of(), team.tasks("grantorTasks", team.third()));
        // The active node of the first instance is boss, whose only operator is second.
        JSONArray operators = team.web().get("/flow/task/flowActiveNodeOperators/" + first + "?applicationId=" + team.app())
            .getJSONArray("data");
        assertEquals(team.second(), operators.getJSONObject(0).getString("userCode"));
        // the lists name the users through the dictionaries
        assertTrue(team.web().get("/flow/task/staticTasks?applicationId=" + team.app() + "&userCode=" + team.second())
            .getJSONObject("data").getJSONArray("objList").getJSONObject(0).containsKey("userName"));
    }

    @Test
    void delegationLetsTheGranteeActWithinItsScope() throws Exception {
        Team team = team();
        String inst = team.submitted(5);
        String query = "?applicationId=" + team.app();
        // a delegation for another module does not cover this flow
        team.web().call("POST", "/flow/task/relegate", JSONObject.of("grantor", team.second(), "grantee", team.third(),
            "applicationId", team.app(), "moduleId", "other"));
        assertEquals(List.of(), team.tasks("grantorTasks", team.third()));
        // While only the delegation for module "other" exists, third acting for second on the boss
        // node is refused.
        String boss = team.node(inst, "boss").getString("nodeInstId");
        assertEquals(403, team.web().call("POST", "/flow/engine/submitOpt", JSONObject.of("nodeInstId", boss,
            "userCode", team.third(), "grantor", team.second())).getIntValue("code"));

        // A batch delegation over this module, with relateType OP, brings second's boss task into
        // third's grantor tasks.
        team.web().call("POST", "/flow/task/relegate/batchByModule", JSONObject.of("grantor", team.second(), "grantee", team.third(),
            "applicationId", team.app(), "relateType", "OP", "moduleIds", List.of(team.module())));
        assertEquals(List.of("leave 5/boss"), team.tasks("grantorTasks", team.third()));
        // Third is now grantee of two delegations: the one for "other" and the batch one.
        assertEquals(2, team.web().get("/flow/task/relegate/grantee/" + team.third() + query).getJSONObject("data")
            .getJSONArray("objList").size());
        // The grantor list filtered by this module returns the batch delegation, whose id drives
        // the updates below.
        String relegate = team.web().get("/flow/task/relegate/grantor/" + team.second() + query + "&moduleId=" + team.module())
            .getJSONObject("data").getJSONArray("objList").getJSONObject(0).getString("relegateId");
        // relegateStatus F through /valid takes the task out of third's list; the plain PUT after
        // it sets T again.
        team.web().call("PUT", "/flow/task/relegate/valid", JSONObject.of("relegateId", relegate, "applicationId", team.app(),
            "relegateStatus", "F"));
        assertEquals(List.of(), team.tasks("grantorTasks", team.third()));
        team.web().call("PUT", "/flow/task/relegate", JSONObject.of("relegateId", relegate, "applicationId", team.app(),
            "relegateStatus", "T", "grantDesc", "holiday"));
        // With the delegation back in force, third submits second's boss node, and the node
        // instance keeps second in GRANTOR.
        assertEquals(0, team.web().call("POST", "/flow/engine/submitOpt", JSONObject.of("nodeInstId", boss,
            "userCode", team.third(), "grantor", team.second())).getIntValue("code"));
        assertEquals(team.second(), jdbcTemplate.queryForObject("select GRANTOR from f_node_instance where NODE_INST_ID = ?",
            String.class, boss));

        // Deleting the batch delegation leaves only the one for "other" in the application's list.
        team.web().call("DELETE", "/flow/task/relegate/" + relegate + query, null);
        assertEquals(1, team.web().get("/flow/task/relegates" + query).getJSONObject("data").getJSONArray("objList").size());
    }

    @Test
    void tasksAreHandedOverAndCounted() throws Exception {
        Team team = team();
        // Both instances take days 5, so each has a boss node held by second.
        String first = team.submitted(5);
        String second = team.submitted(5);
        // One request body serves all three moves; nodeInstIds is added to it later to narrow the
        // last one.
        JSONObject move = JSONObject.of("applicationId", team.app(), "formUser", team.second(), "toUser", team.third());
        // All of second's tasks move to third, so the count is 2 and both boss nodes appear in
        // third's static list.
        assertEquals(2, team.web().call("POST", "/flow/task/moveUserTaskTo", move).getIntValue("data"));
        assertEquals(List.of("leave 5/boss", "leave 5/boss"), team.tasks("staticTasks", team.third()));
        // moveUserTaskToByOs moves both back from third to second, again counting 2.
        assertEquals(2, team.web().call("POST", "/flow/task/moveUserTaskToByOs", JSONObject.of("applicationId", team.app(),
            "formUser", team.third(), "toUser", team.second())).getIntValue("data"));
        // Limited to the first instance's boss node, the move counts 1: that node goes to third
        // and the second instance's boss stays with second.
        move.put("nodeInstIds", List.of(team.node(first, "boss").getString("nodeInstId")));
        assertEquals(1, team.web().call("POST", "/flow/task/moveSelectedUserTaskTo", move).getIntValue("data"));
        assertEquals(team.second(), team.node(second, "boss").getString("userCode"));
        assertEquals(team.third(), team.node(first, "boss").getString("userCode"));
    }

    @Test
    void instanceViewsAndNodeStatistics() throws Exception {
        Team team = team();
        String inst = team.submitted(5);
        // The view lists the flow's three C nodes in flow order, lead included, which has no
        // instance because days 5 routed to boss.
        JSONArray nodes = team.web().get("/flow/view/nodes/" + inst).getJSONArray("data");
        assertEquals(List.of("apply", "boss", "lead"), nodes.stream().map(n -> ((JSONObject) n).getString("nodeCode")).toList());
        assertEquals(0, nodes.getJSONObject(2).getJSONArray("instances").size());
        // The instance graph holds the two node instances made so far, apply and boss, beside the
        // flow definition with its lines; the blank graph gives the definition alone from the flow
        // code.
        JSONObject graph = team.web().get("/flow/view/flowGraph/" + inst).getJSONObject("data");
        assertEquals(2, graph.getJSONArray("nodeInstances").size());
        assertTrue(graph.getJSONObject("flow").containsKey("lineList"));
        assertTrue(team.web().get("/flow/view/blankFlowGraph/" + team.flowCode()).getJSONObject("data").getJSONObject("flow")
            .containsKey("nodeList"));
        // apply is defined in stage st1, so its node instance reports st1.
        assertEquals("st1", team.web().get("/flow/engine/nodeStage/" + team.node(inst, "apply").getString("nodeInstId"))
            .getJSONObject("data").getString("stageCode"));

        // Counts this flow's node instances per node code and state: one apply and one boss; the
        // counts hold because team() published a flow no other test uses.
        JSONArray stats = team.web().get("/flow/view/nodeStats?flowCode=" + team.flowCode()).getJSONArray("data");
        assertEquals(List.of("apply/C/1", "boss/N/1"), stats.stream().map(s -> ((JSONObject) s).getString("nodeCode") + "/"
            + ((JSONObject) s).getString("nodeState") + "/" + ((JSONObject) s).getIntValue("count")).sorted().toList());
        // Without flowCode the endpoint answers with code 611.
        assertEquals(611, team.web().get("/flow/view/nodeStats").getIntValue("code"));
    }

    /** createFlow, submitFlow and flowScript read the work team and organizes to store with the step */
    private static JSONObject filled(JSONObject params, Map<String, Object> fill) {
        // Adds fill to params in place and returns that same object, so params must be mutable:
        // each caller passes a JSONObject, while an immutable Map.of would throw.
        params.putAll(fill);
        return params;
    }

    @Test
    void workflowNodesOfTheApiEngineDriveAnInstance() throws Exception {
        Team team = team();
        // The work team puts second on boss; flowOrganize is left empty.
        Map<String, Object> fill = Map.of("workTeam", Map.of("boss", List.of(team.second())), "flowOrganize", Map.of());
        // createFlow starts an instance of the leave flow as the owner, and the run's data carries
        // its flowInstId.
        JSONObject created = team.dde("createFlow", filled(JSONObject.of("flowCode", team.flowCode(), "flowOptId", "o1",
            "userCode", team.owner(), "unitCode", team.tenant(), "flowOptName", "api leave"), fill));
        String inst = created.getJSONObject("data").getString("flowInstId");
        String apply = team.node(inst, "apply").getString("nodeInstId");

        // flowRuntime sets days to "2" and the lead team to third for this instance.
        team.dde("flowRuntime", Map.of("flowInstId", inst, "flowVariable", Map.of("days", "2"), "flowTeam", Map.of("lead", List.of(team.third()))));
        // The script runs on apply: days becomes 2 * 4 = 8, and 8 > 3 sets level to "high", which
        // comes back in data.
        JSONObject script = team.dde("flowScript", filled(JSONObject.of("flowInstId", inst, "nodeInstId", apply, "userCode", team.owner(),
            "script", "days = days * 4; level = days > 3 ? 'high' : 'low'"), fill));
        assertEquals("high", script.getJSONObject("data").getString("level"));
        // Submitting apply with days 8 makes the router take boss, whose user, second, comes from
        // the work team; the lead team set above is not on this route.
        team.dde("submitFlow", filled(JSONObject.of("nodeInstId", apply, "userCode", team.owner()), fill));
        JSONObject boss = team.node(inst, "boss");
        assertEquals(team.second(), boss.getString("userCode"));
        assertEquals(List.of("boss"), team.dde("taskList", Map.of("taskType", "static", "queryParams", Map.of("userCode", team.second())))
            .getJSONArray("data").stream().map(t -> ((JSONObject) t).getString("nodeCode")).toList());

        // rollbackNode leaves boss in state B; resetNode then puts the node on third, and moveTask
        // hands third's tasks in the application back to second.
        team.dde("flowDispatch", Map.of("optType", "rollbackNode", "nodeInstId", boss.getString("nodeInstId")));
        assertEquals("B", team.node(inst, "boss").getString("nodeState"));
        team.dde("flowDispatch", Map.of("optType", "resetNode", "nodeInstId", boss.getString("nodeInstId"), "userCode", team.third()));
        team.dde("taskManager", Map.of("taskType", "moveTask", "fromUserCode", team.third(), "toUserCode", team.second(),
            "applicationId", team.app()));
        assertEquals(team.second(), team.node(inst, "boss").getString("userCode"));
        assertEquals(3, team.dde("viewFlow", Map.of("flowInstId", inst, "viewType", "nodeList")).getJSONArray("data").size());

        team.dde("flowStatus", Map.of("optType", "suspendFlow", "flowInstId", inst));
        String state = "select INST_STATE from f_flow_instance where FLOW_INST_ID = ?";
        assertEquals("S", jdbcTemplate.queryForObject(state, String.class, inst));
        team.dde("flowStatus", Map.of("optType", "activateFlow", "flowInstId", inst));
        assertEquals("N", jdbcTemplate.queryForObject(state, String.class, inst));
        team.dde("flowStatus", Map.of("optType", "updateNodeState", "nodeInstId", boss.getString("nodeInstId"), "newState", "S"));
        assertEquals("S", team.node(inst, "boss").getString("nodeState"));
        // After deleteFlow, asking the stage of the former apply node instance answers with code
        // 604.
        team.dde("flowStatus", Map.of("optType", "deleteFlow", "flowInstId", inst));
        assertEquals(604, team.web().get("/flow/engine/nodeStage/" + apply).getIntValue("code"));
    }

    @Test
    void stageTimerWarnsBeforeTheLimitAndActsAfterIt() throws Exception {
        Team team = team();
        String stage = "/flow/module/stage";
        // warned is created under these settings and late after the PUT below changes them; the
        // two instances differ only in that order, which their different timer statuses rest on.
        team.web().call("POST", stage, JSONObject.of("moduleId", team.module(), "stageCode", "st1", "stageName", "apply",
            "timeLimit", "2D", "warningParam", "3D"));
        // the lead node, held by the lead role's two members, waits in the stage
        String warned = team.submitted(1);
        // An API that only returns "ok"; set as the stage's expireCallApi, its calls can be
        // counted in F_CALL_API_LOG by its id.
        String onExpiry = team.web().publishApi(team.tenant(), team.app(), "/expired" + WebSession.unique(), "P",
            "{\"nodes\":[{\"id\":\"s\",\"type\":\"start\"},{\"id\":\"r\",\"type\":\"results\",\"callParams\":{\"data\":\"ok\"}}],"
                + "\"edges\":[{\"sourceNodeId\":\"s\",\"targetNodeId\":\"r\"}]}");
        team.web().call("PUT", stage, JSONObject.of("moduleId", team.module(), "stageCode", "st1", "timeLimit", "0M", "expireOpt", "F",
            "expireCallApi", onExpiry));
        // Created but never submitted, so this instance stays at apply, which lies in stage st1.
        String expired = team.web().call("POST", "/flow/engine/createInstance", JSONObject.of("flowCode", team.flowCode(),
            "unitCode", team.tenant(), "flowOptName", "late")).getJSONObject("data").getString("flowInstId");

        // A single timer pass sets both instances' stage statuses, closes the late instance and
        // calls onExpiry once.
        flowTimedTask.doFlowTimerJob();
        String status = "select TIMER_STATUS from f_flow_stage where FLOW_INST_ID = ?";
        assertEquals("W", jdbcTemplate.queryForObject(status, String.class, warned));
        assertEquals("E", jdbcTemplate.queryForObject(status, String.class, expired));
        assertEquals("F", jdbcTemplate.queryForObject("select INST_STATE from f_flow_instance where FLOW_INST_ID = ?", String.class, expired));
        assertEquals(1, jdbcTemplate.queryForObject("select count(*) from F_CALL_API_LOG where TASK_ID = ?", Integer.class, onExpiry));
        // Unread notices of this tenant and application: the owner, who started the late instance,
        // sees only the overdue notice, and member, one of the warned instance's lead holders,
        // sees only the warning.
        String unread = "/sys/notice/list?topUnit=" + team.tenant() + "&application=" + team.app() + "&noticeStatus=U";
        assertEquals(List.of("流程阶段已超时"), team.web().get(unread).getJSONObject("data").getJSONArray("objList").stream()
            .map(n -> ((JSONObject) n).getString("msgSubject")).toList());
        assertEquals(List.of("流程阶段即将超时"), team.member().get(unread).getJSONObject("data").getJSONArray("objList").stream()
            .map(n -> ((JSONObject) n).getString("msgSubject")).toList());
    }
}
