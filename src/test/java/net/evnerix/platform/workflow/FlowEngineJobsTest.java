/*
 * Drives the workflow engine's endpoints end to end. Each test builds a Team: an owner plus two
 * members invited into one tenant. It publishes BRANCH or PARALLEL into a fresh application and
 * module, starts instances, and submits node instances as different users. Team.publish creates a
 * draft, saves the graph and publishes it. Team.start passes flowRoleUsers, which maps the
 * roleCode of each role-typed node to user codes and so decides who each node instance is assigned
 * to. Results are checked through the engine's query endpoints and, where those do not expose a
 * value, directly in f_flow_instance and f_node_instance.
 */
package net.evnerix.platform.workflow;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import net.evnerix.platform.WebSession;
import net.evnerix.platform.config.IdePlatformApplication;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * The workflow engine on the started program: instances, submits through branches, parallel routes and
 * multi-instance nodes, back steps, nodes made by hand and an instance's runtime data.
 */
@SpringBootTest(classes = IdePlatformApplication.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class FlowEngineJobsTest {

    /** apply, then the boss when days > 3, else the team lead */
    private static final String BRANCH = """
        {"nodeList":[{"nodeId":"s","nodeType":"A"},{"nodeId":"apply","nodeType":"C","nodeCode":"apply","nodeName":"申请"},
          {"nodeId":"r","nodeType":"R","routerType":"D"},
          {"nodeId":"boss","nodeType":"C","nodeCode":"boss","nodeName":"总经理","roleType":"BJ","roleCode":"boss"},
          {"nodeId":"lead","nodeType":"C","nodeCode":"lead","nodeName":"组长","roleType":"BJ","roleCode":"lead"},{"nodeId":"e","nodeType":"F"}],
         "lineList":[{"from":"s","to":"apply"},{"from":"apply","to":"r"},{"from":"r","to":"boss","lineAttrs":{"condition":"days > 3"}},
          {"from":"r","to":"lead"},{"from":"boss","to":"e"},{"from":"lead","to":"e"}]}""";

    /** x and y in parallel, joined, then one m per member of rm, joined, end */
    private static final String PARALLEL = """
        {"nodeList":[{"nodeId":"s","nodeType":"A"},{"nodeId":"h","nodeType":"R","routerType":"H"},
          {"nodeId":"x","nodeType":"C","nodeCode":"x","roleType":"BJ","roleCode":"rx"},
          {"nodeId":"y","nodeType":"C","nodeCode":"y","roleType":"BJ","roleCode":"ry"},{"nodeId":"j","nodeType":"R","routerType":"E"},
          {"nodeId":"g","nodeType":"R","routerType":"G"},{"nodeId":"m","nodeType":"C","nodeCode":"m","roleType":"BJ","roleCode":"rm"},
          {"nodeId":"j2","nodeType":"R","routerType":"E"},{"nodeId":"e","nodeType":"F"}],
         "lineList":[{"from":"s","to":"h"},{"from":"h","to":"x"},{"from":"h","to":"y"},{"from":"x","to":"j"},{"from":"y","to":"j"},
          {"from":"j","to":"g"},{"from":"g","to":"m"},{"from":"m","to":"j2"},{"from":"j2","to":"e"}]}""";

    /**
     * Port the server was started on; the owner and the members each open a WebSession on it.
     */
    @LocalServerPort
    int port;

    @Autowired
    JdbcTemplate jdbcTemplate;

    /**
     * web is the owner's session, and owner is that session's user code. second and third are the
     * members who accepted the tenant, used as assignees.
     */
    private record Team(WebSession web, String tenant, String owner, String second, String third) {
        /**
         * Each call makes a new application and module. The module's draft list then holds only
         * this flow, which is what getJSONObject(0) relies on.
         */
        String publish(String flowJson) {
            String app = web.createApp(tenant, "flows");
            String module = web.call("POST", "/app/module", JSONObject.of("applicationId", app, "moduleName", "m", "isInToolbar", "T"))
                .getJSONObject("data").getString("moduleId");
            web.call("POST", "/flow/define/draft", JSONObject.of("flowName", "flow", "moduleId", module));
            String code = web.get("/flow/define/draft/query?moduleId=" + module).getJSONObject("data").getJSONArray("objList")
                .getJSONObject(0).getString("flowCode");
            web.call("PUT", "/flow/define/draft", JSONObject.of("flowCode", code, "flowJsonDesc", JSON.parseObject(flowJson),
                "topUnit", tenant, "applicationId", app));
            web.call("POST", "/flow/define/publish/" + code, null);
            return code;
        }

        /**
         * roleUsers keys must match a node's roleCode, for example "boss" or "rm". A role left out
         * gives that node no listed user.
         */
        String start(String flowCode, Map<String, List<String>> roleUsers) {
            return web.call("POST", "/flow/engine/createInstance", JSONObject.of("flowCode", flowCode, "unitCode", tenant,
                "flowRoleUsers", roleUsers)).getJSONObject("data").getString("flowInstId");
        }

        /**
         * Returns every instance of the node code within the flow instance, finished ones
         * included. Tests therefore filter by nodeInstId when a node ran more than once.
         */
        JSONArray nodes(String flowInstId, String nodeCode) {
            return web.get("/flow/engine/nodeInstances/" + flowInstId + "/" + nodeCode).getJSONArray("data");
        }

        /**
         * more is read as name and value pairs, so it needs an even length. A later pair with the
         * same name overwrites an earlier one.
         */
        JSONObject submit(String nodeInstId, Object... more) {
            JSONObject body = JSONObject.of("nodeInstId", nodeInstId);
            for (int i = 0; i < more.length; i += 2) {
                body.put((String) more[i], more[i + 1]);
            }
            return web.call("POST", "/flow/engine/submitOpt", body);
        }
    }

    /**
     * The owner signs up and creates the tenant. Each of the two members signs up and is invited
     * to the tenant's top unit, then accepts from their own session.
     */
    private Team team() throws Exception {
        WebSession web = new WebSession(port);
        web.signUp("e" + WebSession.unique(), "Secret#2026");
        String tenant = web.createTenant();
        String[] members = new String[2];
        for (int i = 0; i < 2; i++) {
            WebSession member = new WebSession(port);
            member.signUp("e" + WebSession.unique(), "Secret#2026");
            web.call("POST", "/sys/org/inviteUser", JSONObject.of("topUnit", tenant, "userCode", member.userCode(), "unitCode", tenant));
            member.call("POST", "/sys/person/acceptTenant", JSONObject.of("topUnit", tenant));
            members[i] = member.userCode();
        }
        return new Team(web, tenant, web.userCode(), members[0], members[1]);
    }

    @Test
    void branchConditionReadsTheFlowVariableOnEachInstance() throws Exception {
        Team team = team();
        String code = team.publish(BRANCH);
        // Both instances use the same published flow. Days 5 takes the boss route to second, and
        // days 1 takes the lead route to third.
        for (int days : new int[]{5, 1}) {
            String next = days > 3 ? "boss" : "lead";
            String user = days > 3 ? team.second() : team.third();
            String inst = team.start(code, Map.of("boss", List.of(team.second()), "lead", List.of(team.third())));
            JSONObject apply = team.nodes(inst, "apply").getJSONObject(0);
            // The first business node is assigned to the user who started the instance.
            assertEquals(team.owner(), apply.getString("userCode"));
            String applyId = apply.getString("nodeInstId");
            // The variables are used to evaluate the router condition without submitting. So the
            // preview already shows which branch days will choose.
            assertEquals(next, team.web().call("POST", "/flow/engine/viewNextNode", JSONObject.of("nodeInstId", applyId,
                "variables", Map.of("days", days))).getJSONArray("data").getJSONObject(0).getString("nodeCode"));
            // options is sent as JSON text rather than as a nested object.
            assertEquals(List.of(user), team.web().call("POST", "/flow/engine/viewNextNodeOperator", JSONObject.of("nextNodeId", next,
                "options", JSONObject.of("nodeInstId", applyId).toJSONString())).getJSONArray("data").toJavaList(String.class));

            // The submit answers the ids of node instances it created. Here the only one is the
            // chosen branch node.
            String created = team.submit(applyId, "variables", Map.of("days", days)).getJSONArray("data").getString(0);
            JSONObject task = team.nodes(inst, next).getJSONObject(0);
            assertEquals(created, task.getString("nodeInstId"));
            assertEquals(user, task.getString("userCode"));
            // only the node's operator may submit it, and a done node is not active any more
            assertEquals(403, team.submit(created).getIntValue("code"));
            // The apply node was already submitted, so submitting it again answers 611.
            assertEquals(611, team.submit(applyId).getIntValue("code"));
            // With the assignee's userCode the submit is accepted. Since the next node is the end,
            // the instance reaches state C.
            assertEquals(0, team.submit(created, "userCode", user).getIntValue("code"));
            assertEquals("C", jdbcTemplate.queryForObject("select INST_STATE from f_flow_instance where FLOW_INST_ID = ?", String.class, inst));
        }
    }

    @Test
    void nodesAreRolledBackAndReclaimed() throws Exception {
        Team team = team();
        // Only the lead role is filled, and days 1 sends the flow there, so no boss user is
        // needed.
        String inst = team.start(team.publish(BRANCH), Map.of("lead", List.of(team.third())));
        String apply = team.nodes(inst, "apply").getJSONObject(0).getString("nodeInstId");
        String lead = team.submit(apply, "variables", Map.of("days", 1)).getJSONArray("data").getString(0);
        // Right after apply was submitted and lead was created, apply can still be reclaimed.
        assertTrue(team.web().get("/flow/engine/nodeCanBeReclaim/" + apply).getBooleanValue("data"));

        // Rolling back lead marks it B and answers the id of a fresh apply instance, again owned
        // by the owner.
        String again = team.web().call("POST", "/flow/engine/rollBackNode", JSONObject.of("nodeInstId", lead)).getString("data");
        assertEquals("B", team.nodes(inst, "lead").getJSONObject(0).getString("nodeState"));
        assertEquals(team.owner(), team.web().get("/flow/engine/nodeInstances/" + inst + "/apply").getJSONArray("data").stream()
            .map(JSONObject.class::cast).filter(n -> again.equals(n.getString("nodeInstId"))).findFirst().orElseThrow().getString("userCode"));
        assertFalse(team.web().get("/flow/engine/nodeCanBeReclaim/" + apply).getBooleanValue("data"));
        // The fresh apply instance follows the start node, so rolling it back answers 611.
        assertEquals(611, team.web().call("POST", "/flow/engine/rollBackNode", JSONObject.of("nodeInstId", again)).getIntValue("code"));

        // Submitting the new apply creates lead2. Reclaiming the apply then returns that apply as
        // N and marks lead2 B.
        String lead2 = team.submit(again, "variables", Map.of("days", 1)).getJSONArray("data").getString(0);
        JSONObject reclaimed = team.web().call("POST", "/flow/engine/reclaimNode/" + again, null).getJSONObject("data");
        assertEquals("apply", reclaimed.getString("nodeCode"));
        assertEquals("N", reclaimed.getString("nodeState"));
        assertTrue(team.nodes(inst, "lead").stream().map(JSONObject.class::cast)
            .anyMatch(n -> lead2.equals(n.getString("nodeInstId")) && "B".equals(n.getString("nodeState"))));
    }

    @Test
    void parallelBranchesJoinAndMultiInstanceNodesAreMadePerMember() throws Exception {
        Team team = team();
        // rm has two users, so the multi-instance node m will be made once for each of them.
        String inst = team.start(team.publish(PARALLEL), Map.of("rx", List.of(team.second()), "ry", List.of(team.third()),
            "rm", List.of(team.second(), team.third())));
        JSONObject x = team.nodes(inst, "x").getJSONObject(0);
        JSONObject y = team.nodes(inst, "y").getJSONObject(0);
        // Each branch of the parallel router gets its own run token under T, numbered in branch
        // order.
        assertEquals(List.of("T.1", "T.2"), List.of(x.getString("runToken"), y.getString("runToken")));
        // the join waits for the other branch
        assertEquals(List.of(), team.submit(x.getString("nodeInstId"), "userCode", team.second()).getJSONArray("data"));
        // Once y arrives, the join passes, and the instance router makes two m instances, whose
        // ids are answered.
        assertEquals(2, team.submit(y.getString("nodeInstId"), "userCode", team.third()).getJSONArray("data").size());
        JSONArray copies = team.nodes(inst, "m");
        assertEquals(Set.of(team.second(), team.third()), copies.stream().map(n -> ((JSONObject) n).getString("userCode"))
            .collect(Collectors.toSet()));
        // Each copy is submitted by its own assignee. Only after both does the second join pass to
        // the end, giving state C.
        for (Object copy : copies) {
            JSONObject node = (JSONObject) copy;
            team.submit(node.getString("nodeInstId"), "userCode", node.getString("userCode"));
        }
        assertEquals("C", jdbcTemplate.queryForObject("select INST_STATE from f_flow_instance where FLOW_INST_ID = ?", String.class, inst));
    }

    @Test
    void nodesMadeByHandAndOtherBranchesDisabled() throws Exception {
        Team team = team();
        // No role users are needed because the test assigns nodes by hand.
        String branch = team.start(team.publish(BRANCH), Map.of());
        String apply = team.nodes(branch, "apply").getJSONObject(0).getString("nodeInstId");
        // Lists every business node's code with its nodeName from BRANCH, whichever branch it is
        // on.
        assertEquals(Map.of("apply", "申请", "boss", "总经理", "lead", "组长"),
            team.web().get("/flow/engine/nodeForCreate/" + branch).getJSONObject("data"));
        // Makes a lead instance for third outside the normal route. Submitting it creates no
        // further nodes.
        JSONObject isolated = team.web().call("POST", "/flow/engine/isolatedNode", JSONObject.of("flowInstId", branch,
            "curNodeInstId", apply, "nodeCode", "lead", "userCode", team.third(), "unitCode", team.tenant())).getJSONObject("data");
        assertEquals(List.of(), team.submit(isolated.getString("nodeInstId"), "userCode", team.third()).getJSONArray("data"));

        // prepNode puts a boss instance in front of the current apply node, which waits in state
        // W. Submitting the prepared node answers apply's id and returns apply to N.
        String prep = team.web().call("POST", "/flow/engine/prepNode", JSONObject.of("flowInstId", branch, "curNodeInstId", apply,
            "nodeCode", "boss", "userCode", team.second(), "unitCode", team.tenant())).getJSONObject("data").getString("nodeInstId");
        assertEquals("W", team.nodes(branch, "apply").getJSONObject(0).getString("nodeState"));
        assertEquals(List.of(apply), team.submit(prep, "userCode", team.second()).getJSONArray("data").toJavaList(String.class));
        assertEquals("N", team.nodes(branch, "apply").getJSONObject(0).getString("nodeState"));

        // Only rx and ry are filled, since the test never goes past x and y.
        String parallel = team.start(team.publish(PARALLEL), Map.of("rx", List.of(team.second()), "ry", List.of(team.third())));
        JSONObject x = team.nodes(parallel, "x").getJSONObject(0);
        // Adds another x instance assigned to the owner next to the one made for second.
        JSONObject copy = team.web().call("POST", "/flow/engine/duplicateMultiNode", JSONObject.of("flowInstId", parallel,
            "nodeCode", "x", "userCode", team.owner(), "unitCode", team.tenant())).getJSONObject("data");
        assertEquals(team.owner(), copy.getString("userCode"));
        // Disabling the other branch from x marks y D, while x stays N.
        team.web().call("POST", "/flow/engine/disableOtherBranch", JSONObject.of("nodeInstId", x.getString("nodeInstId")));
        assertEquals("D", team.nodes(parallel, "y").getJSONObject(0).getString("nodeState"));
        assertEquals("N", team.web().get("/flow/engine/nodeInstances/" + parallel + "/x").getJSONArray("data").stream()
            .map(JSONObject.class::cast).filter(n -> x.getString("nodeInstId").equals(n.getString("nodeInstId")))
            .findFirst().orElseThrow().getString("nodeState"));
    }

    @Test
    void nodeSettingsVariablesWorkTeamsAndOrganizes() throws Exception {
        Team team = team();
        String inst = team.start(team.publish(BRANCH), Map.of());
        String apply = team.nodes(inst, "apply").getJSONObject(0).getString("nodeInstId");
        // Each of these three calls changes stored data that the engine queries do not return.
        // They are therefore checked with SQL below: lockTask shows up as USER_CODE.
        team.web().call("POST", "/flow/engine/updateNodeParam", JSONObject.of("nodeInstId", apply, "nodeParam", "x=1"));
        team.web().call("POST", "/flow/engine/lockTask", JSONObject.of("nodeInstId", apply, "userCode", team.second()));
        // The parent ids are plain strings, not existing instances. The assertion only checks that
        // PARENT_NODE_INST_ID is stored.
        team.web().call("POST", "/flow/engine/updateParentNode", JSONObject.of("flowInstId", inst, "parentFlowInstId", "p1",
            "parentNodeInstId", "n1"));
        assertEquals(Map.of("NODE_PARAM", "x=1", "USER_CODE", team.second()), jdbcTemplate.queryForMap(
            "select NODE_PARAM, USER_CODE from f_node_instance where NODE_INST_ID = ?", apply));
        assertEquals("n1", jdbcTemplate.queryForObject("select PARENT_NODE_INST_ID from f_flow_instance where FLOW_INST_ID = ?",
            String.class, inst));

        // The value is JSON array text and is read back unchanged.
        team.web().call("POST", "/flow/engine/flowVariable", JSONObject.of("flowInstId", inst, "varName", "tags", "varType", "E",
            "varValue", "[\"a\",\"b\"]"));
        team.web().call("POST", "/flow/engine/nodeVariable", JSONObject.of("nodeInstId", apply, "varName", "note", "varValue", "hi"));
        assertEquals("[\"a\",\"b\"]", team.web().get("/flow/engine/flowVariables/" + inst + "/tags").getJSONArray("data")
            .getJSONObject(0).getString("varValue"));
        // The node variable is read by instance, run token T and name.
        assertEquals("hi", team.web().get("/flow/engine/nodeVariable/" + inst + "/T/note").getJSONObject("data").getString("varValue"));
        // After tags is deleted, one variable is still listed for the instance.
        team.web().call("DELETE", "/flow/engine/flowVariable", JSONObject.of("flowInstId", inst, "runToken", "T", "varName", "tags"));
        assertEquals(1, team.web().get("/flow/engine/flowVariables/" + inst).getJSONArray("data").size());

        team.web().call("POST", "/flow/engine/workTeam", JSONObject.of("flowInstId", inst, "roleCode", "lead",
            "userCodes", List.of(team.second())));
        // one member more: the role keeps the members it has
        team.web().call("POST", "/flow/engine/workTeam/single", JSONObject.of("flowInstId", inst, "roleCode", "lead",
            "userCode", team.third()));
        // A boss member is added so the team holds two roles after third is removed from lead.
        team.web().call("POST", "/flow/engine/workTeam/single", JSONObject.of("flowInstId", inst, "roleCode", "boss",
            "userCode", team.owner()));
        assertEquals(java.util.Set.of(team.second(), team.third()), team.web().get("/flow/engine/workTeam/" + inst + "/lead/users")
            .getJSONArray("data").stream().map(m -> ((JSONObject) m).getString("userCode")).collect(java.util.stream.Collectors.toSet()));
        // Removing third leaves two team entries: second for lead and the owner for boss.
        team.web().call("DELETE", "/flow/engine/workTeam/" + inst + "/lead/" + team.third(), null);
        assertEquals(2, team.web().get("/flow/engine/workTeam/" + inst).getJSONArray("data").size());

        // Deleting U1 leaves dept with U2. The read answers a map from role code to unit codes.
        team.web().call("POST", "/flow/engine/organize", JSONObject.of("flowInstId", inst, "roleCode", "dept", "unitCodes", List.of("U1", "U2")));
        team.web().call("DELETE", "/flow/engine/organize/" + inst + "/dept/U1", null);
        assertEquals(Map.of("dept", List.of("U2")), team.web().get("/flow/engine/organize/" + inst).getJSONObject("data"));
    }
}
