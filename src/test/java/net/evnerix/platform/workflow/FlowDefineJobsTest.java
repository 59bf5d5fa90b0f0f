/*
 * Exercises the flow-definition endpoints end to end against the application started on a random
 * port. Each test builds its own user, tenant, application and module through developer(), so
 * tests share no data. Requests go through a WebSession. Developer.createFlow recovers a new
 * draft's code by listing the module's drafts and matching on the name, so names inside one module
 * must not repeat within a test. Some facts are read straight from the tables through
 * JdbcTemplate: the common module's id, and the tenant stored on a flow that has no module.
 */
package net.evnerix.platform.workflow;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;

import java.util.List;

import net.evnerix.platform.WebSession;
import net.evnerix.platform.config.IdePlatformApplication;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Flow definitions on the started program: drafts, versions, states, the recycle bin, the designer's
 * look-ups and a module's flow context.
 */
@SpringBootTest(classes = IdePlatformApplication.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class FlowDefineJobsTest {

    /**
     * Only n2 has a nodeCode, so flowNodes returns just "apply" for this graph. The second line,
     * l2, carries the condition that is read back from version 1.
     */
    private static final String FLOW = """
        {"nodeList":[{"nodeId":"n1","nodeType":"A"},{"nodeId":"n2","nodeCode":"apply","nodeType":"C","nodeName":"apply"},
          {"nodeId":"n3","nodeType":"C"},{"nodeId":"n4","nodeType":"F"}],
         "lineList":[{"lineId":"l1","from":"n1","to":"n2"},{"lineId":"l2","from":"n2","to":"n4","lineAttrs":{"condition":"days > 3"}}]}""";

    /**
     * Port the server was started on; every WebSession in these tests is opened against it.
     */
    @LocalServerPort
    int port;

    @Autowired
    JdbcTemplate jdbcTemplate;

    /**
     * Bundles one signed-in session with the ids developer() created, so each test can name its
     * tenant, application, normal module and common module.
     */
    private record Developer(WebSession web, String tenant, String app, String module, String common) {
        /**
         * Creating a draft does not return its code here. The code is found afterwards by listing
         * the drafts of the given module.
         */
        String createFlow(String module, String name) {
            web.call("POST", "/flow/define/draft", JSONObject.of("flowName", name, "moduleId", module));
            // orElseThrow fails the test when no draft in the module has this name. findFirst
            // takes the first match, so a repeated name would give an arbitrary one of them.
            return web.get("/flow/define/draft/query?moduleId=" + module).getJSONObject("data").getJSONArray("objList")
                .stream().map(JSONObject.class::cast).filter(f -> name.equals(f.getString("flowName")))
                .findFirst().orElseThrow().getString("flowCode");
        }
    }

    /**
     * Signs up a fresh user under a unique name, creates a tenant, an application in it and a
     * module named "leave". It then looks up the application's common module.
     */
    private Developer developer() throws Exception {
        WebSession web = new WebSession(port);
        web.signUp("w" + WebSession.unique(), "Secret#2026");
        String tenant = web.createTenant();
        String app = web.createApp(tenant, "flows");
        String module = web.call("POST", "/app/module", JSONObject.of("applicationId", app, "moduleName", "leave", "isInToolbar", "T"))
            .getJSONObject("data").getString("moduleId");
        // every application is made with its common module
        String common = jdbcTemplate.queryForObject("select MODULE_ID from f_module_info where APPLICATION_ID = ? and MODULE_TYPE = 'C'",
            String.class, app);
        // The common module is kept so tests can check that its flows and context show up next to
        // the module's own.
        return new Developer(web, tenant, app, module, common);
    }

    @Test
    void draftIsEditedAndPublishedAsNewVersions() throws Exception {
        Developer dev = developer();
        String code = dev.createFlow(dev.module(), "leave");
        dev.createFlow(dev.common(), "shared");
        // Saving the draft with the FLOW graph renames it to "leave v2". The call must answer code
        // 0 before the graph checks below mean anything.
        assertEquals(0, dev.web().call("PUT", "/flow/define/draft", JSONObject.of("flowCode", code, "flowName", "leave v2",
            "flowJsonDesc", JSON.parseObject(FLOW), "topUnit", dev.tenant(), "applicationId", dev.app())).getIntValue("code"));
        JSONArray nodes = dev.web().get("/flow/define/flowNodes/" + code).getJSONArray("data");
        assertEquals(List.of("apply"), nodes.stream().map(n -> ((JSONObject) n).getString("nodeCode")).toList());
        // The module's map lists its own flow first and then the common module's flow; the
        // assertion depends on that order.
        assertEquals(List.of("leave v2", "shared"), dev.web().get("/flow/define/module/" + dev.module() + "/map")
            .getJSONArray("data").stream().map(f -> ((JSONObject) f).getString("flowName")).toList());

        // The first publish answers 1. The draft itself stays version 0, as the version list at
        // the end shows.
        assertEquals(1, dev.web().call("POST", "/flow/define/publish/" + code, null).getIntValue("data"));
        dev.web().call("PUT", "/flow/define/draft", JSONObject.of("flowCode", code, "flowName", "leave v3",
            "topUnit", dev.tenant(), "applicationId", dev.app()));
        // The draft was renamed to "leave v3" after version 1, so this publish makes version 2.
        // Version 1 keeps the name "leave v2" and the FLOW graph.
        assertEquals(2, dev.web().call("POST", "/flow/define/publish/" + code, null).getIntValue("data"));
        assertEquals(List.of(0, 1, 2), dev.web().get("/flow/define/versions/" + code).getJSONObject("data")
            .getJSONArray("objList").stream().map(f -> ((JSONObject) f).getIntValue("flowVersion")).toList());
        assertEquals("leave v3", dev.web().get("/flow/define/last/" + code).getJSONObject("data").getString("flowName"));
        assertEquals("leave v2", dev.web().get("/flow/define/detail/" + code + "/1").getJSONObject("data").getString("flowName"));
        // Index 1 of lineList is l2, the only line carrying lineAttrs, and its condition survives
        // publishing.
        assertEquals("days > 3", dev.web().get("/flow/define/json/" + code + "/1").getJSONObject("data")
            .getJSONArray("lineList").getJSONObject(1).getJSONObject("lineAttrs").getString("condition"));
    }

    @Test
    void flowsAreCopiedDisabledRecycledRecoveredAndCleared() throws Exception {
        Developer dev = developer();
        String code = dev.createFlow(dev.module(), "leave");
        String copy = dev.web().call("POST", "/flow/define/copy", JSONObject.of("flowCode", code, "flowName", "copy"))
            .getJSONObject("data").getString("flowCode");
        assertNotEquals(code, copy);
        // Copying a flow code that does not exist answers 604. A draft that has been cleared from
        // the recycle bin answers the same code below.
        assertEquals(604, dev.web().call("POST", "/flow/define/copy", JSONObject.of("flowCode", "none")).getIntValue("code"));

        // Publishing first gives "last" a published version, whose state then shows the disable.
        dev.web().call("POST", "/flow/define/publish/" + code, null);
        dev.web().call("PUT", "/flow/define/disable/" + code, null);
        assertEquals("D", dev.web().get("/flow/define/last/" + code).getJSONObject("data").getString("flowState"));
        dev.web().call("PUT", "/flow/define/enable/" + code, null);
        // After enable, the state is read from the draft rather than from the last version.
        assertEquals("A", dev.web().get("/flow/define/draft/" + code).getJSONObject("data").getString("flowState"));

        String recycle = "/flow/define/recycle?applicationId=" + dev.app();
        // Only the copy goes to the bin. It then appears in the recycle list and drops out of the
        // module's draft query, which keeps just "leave".
        dev.web().call("PUT", "/flow/define/recycle/" + copy, null);
        assertEquals(1, dev.web().get(recycle).getJSONObject("data").getJSONArray("objList").size());
        assertEquals(1, dev.web().get("/flow/define/draft/query?moduleId=" + dev.module()).getJSONObject("data")
            .getJSONArray("objList").size());
        dev.web().call("PUT", "/flow/define/recover/" + copy, null);
        assertEquals(0, dev.web().get(recycle).getJSONObject("data").getJSONArray("objList").size());
        // clearing deletes only what is in the recycle bin
        dev.web().call("PUT", "/flow/define/recycle/" + copy, null);
        // Both codes are passed, but only the copy is in the bin. So the copy is deleted (604 on
        // read) and the original still answers 0.
        dev.web().call("POST", "/flow/define/clearRecycle", List.of(copy, code));
        assertEquals(604, dev.web().get("/flow/define/draft/" + copy).getIntValue("code"));
        assertEquals(0, dev.web().get("/flow/define/draft/" + code).getIntValue("code"));
    }

    @Test
    void designerLookUpsAndFormulaCheck() throws Exception {
        Developer dev = developer();
        String query = "?applicationId=" + dev.app();
        // The node-type map is keyed by the same letter codes used as nodeType in flow graphs,
        // such as "C" in FLOW.
        assertEquals("业务节点", dev.web().get("/flow/define/nodeTypes" + query).getJSONObject("data").getString("C"));
        assertTrue(dev.web().get("/flow/define/optTypes" + query).getJSONObject("data").containsKey("A"));
        assertTrue(dev.web().get("/flow/define/roleTypes" + query).getJSONObject("data").keySet()
            .containsAll(List.of("XZ", "GW", "BJ", "EN", "SF", "RO")));
        // Roles come back grouped by role type and then keyed by role code. The second call asks
        // for a single role type and returns its codes directly.
        assertEquals("普通员工", dev.web().get("/flow/define/roles" + query).getJSONObject("data").getJSONObject("XZ").getString("YG"));
        assertEquals("日常岗位", dev.web().get("/flow/define/roles/GW" + query).getJSONObject("data").getString("PT"));
        assertTrue(dev.web().get("/flow/define/insideUnitExp" + query).getJSONObject("data").containsKey("L"));
        // The formulas are URL-encoded: %20 is a space, %3E is '>' and ( is an open bracket. The
        // balanced "days > 3" checks as 0, and "days > (" checks as nonzero.
        assertEquals(0, dev.web().get("/flow/define/checkFormula" + query + "&formula=days%20%3E%203").getIntValue("data"));
        assertNotEquals(0, dev.web().get("/flow/define/checkFormula" + query + "&formula=days%20%3E%20(").getIntValue("data"));
    }

    @Test
    void moduleFlowContextIsKeptWithTheCommonModuleInTheMaps() throws Exception {
        Developer dev = developer();
        // Each row gives the endpoint kind, the field that keys an entry and the field holding its
        // label. organize is keyed by roleCode like role.
        String[][] kinds = {{"role", "roleCode", "roleName"}, {"variable", "varName", "varDesc"},
            {"stage", "stageCode", "stageName"}, {"organize", "roleCode", "roleName"}};
        for (String[] kind : kinds) {
            for (String module : List.of(dev.module(), dev.common())) {
                // The same kind of entry is added to both the module and the common module, each
                // with a key built from that module's id.
                dev.web().call("POST", "/flow/module/" + kind[0], JSONObject.of("moduleId", module, kind[1], "k" + module.hashCode(), kind[2], "first"));
            }
            String own = "k" + dev.module().hashCode();
            // The update targets the module's own entry by its key and changes its label to
            // "second".
            dev.web().call("PUT", "/flow/module/" + kind[0], JSONObject.of("moduleId", dev.module(), kind[1], own, kind[2], "second"));
            // The plain list holds only the module's own entry. The "s/map" list also counts the
            // common module's entry, giving 2.
            JSONArray list = dev.web().get("/flow/module/" + kind[0] + "s/" + dev.module()).getJSONObject("data").getJSONArray("objList");
            assertEquals(1, list.size(), kind[0]);
            assertEquals("second", list.getJSONObject(0).getString(kind[2]), kind[0]);
            assertEquals(2, dev.web().get("/flow/module/" + kind[0] + "s/map/" + dev.module()).getJSONObject("data")
                .getJSONArray("objList").size(), kind[0]);
            // Deleting by module and key removes the own entry, which leaves the plain list empty.
            dev.web().call("DELETE", "/flow/module/" + kind[0] + "/" + dev.module() + "/" + own, null);
            assertEquals(0, dev.web().get("/flow/module/" + kind[0] + "s/" + dev.module()).getJSONObject("data")
                .getJSONArray("objList").size(), kind[0]);
        }
    }

    @Test
    void readsNeedTheTenantAndChangesADeveloper() throws Exception {
        Developer dev = developer();
        String code = dev.createFlow(dev.module(), "leave");
        // A draft query without moduleId is answered with code 701.
        assertEquals(701, dev.web().get("/flow/define/draft/query").getIntValue("code"));

        WebSession member = new WebSession(port);
        member.signUp("m" + WebSession.unique(), "Secret#2026");
        // A user outside the tenant gets 403 even for reading a draft.
        assertEquals(403, member.get("/flow/define/draft/" + code).getIntValue("code"));
        // Inviting and then accepting makes the member part of the tenant. After that, reading
        // works while publishing and editing module context still answer 403.
        dev.web().call("POST", "/sys/org/inviteUser", JSONObject.of("topUnit", dev.tenant(), "userCode", member.userCode(), "unitCode", dev.tenant()));
        member.call("POST", "/sys/person/acceptTenant", JSONObject.of("topUnit", dev.tenant()));
        assertEquals("leave", member.get("/flow/define/draft/" + code).getJSONObject("data").getString("flowName"));
        assertEquals(403, member.call("POST", "/flow/define/publish/" + code, null).getIntValue("code"));
        assertEquals(403, member.call("POST", "/flow/module/role", JSONObject.of("moduleId", dev.module(), "roleCode", "r")).getIntValue("code"));
        // without a module the checked application's tenant owns the flow, whatever topUnit the body names
        dev.web().call("POST", "/flow/define/draft", JSONObject.of("flowName", "no module", "applicationId", dev.app(),
            "topUnit", member.createTenant()));
        // Only this draft in the application has no module, so the single-row query finds it.
        assertEquals(dev.tenant(), jdbcTemplate.queryForObject(
            "select TOP_UNIT from f_flow_define where APPLICATION_ID = ? and MODULE_ID is null", String.class, dev.app()));
    }
}
