/*
 * Drives the running application over HTTP through WebSession and checks the application, module,
 * resource, problem, mobile package, page and help-document endpoints by their JSON answers.
 * JdbcTemplate writes rows straight into platform tables where a test needs records it does not
 * create through an endpoint. HelpDocManager is called in-process to check the help search. Each
 * test signs up a fresh user whose name is made unique by WebSession.unique() and makes a tenant;
 * the first three also create an application. Most answers are checked on their "code" being 0,
 * and paged lists are read from data.objList.
 */
package net.evnerix.platform.application;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;

import java.util.List;

import net.evnerix.platform.WebSession;
import net.evnerix.platform.config.IdePlatformApplication;
import net.evnerix.platform.pm.service.HelpDocManager;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Applications, their resources and modules, compile problems, mobile packages, pages and help documents,
 * on the started program.
 */
@SpringBootTest(classes = IdePlatformApplication.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class ApplicationJobsTest {

    /**
     * Port the server was started on; each WebSession is given it so requests reach this test's
     * context.
     */
    @LocalServerPort
    int port;

    /**
     * Inserts check rules, API records and work-group rows directly, keyed by unique ids or the
     * test's own tenant and user.
     */
    @Autowired
    JdbcTemplate jdbcTemplate;

    /**
     * Injected so fullSearchHelp4Ai can be asserted on directly, without going through an HTTP
     * endpoint.
     */
    @Autowired
    HelpDocManager helpDocManager;

    /** A tenant owner; [topUnit, userCode]. */
    private String[] owner(WebSession web) throws Exception {
        // The same session that signs up then creates the tenant, whose top unit comes back, and
        // reports its own user code; the later calls of each test run as this owner.
        web.signUp("p" + WebSession.unique(), "Secret#2026");
        String topUnit = web.createTenant();
        // Callers index the pair by position: the top unit is at 0 and the user code at 1.
        return new String[]{topUnit, web.userCode()};
    }

    /**
     * Creates an application named "Orders" in the tenant, with the given user as project manager,
     * and fails the test unless code is 0. The data field of the answer is returned, and the tests
     * use it as the application id.
     */
    private static String createApplication(WebSession web, String topUnit, String manager) {
        JSONObject created = web.call("POST", "/app/info", JSONObject.of("appName", "Orders", "topUnit", topUnit,
            "projectManager", manager));
        assertEquals(0, created.getIntValue("code"), created.toJSONString());
        return created.getString("data");
    }

    /**
     * Passes only on code 0; the whole answer goes into the failure message, so a failing call
     * shows the error the server sent.
     */
    private static void ok(JSONObject result) {
        assertEquals(0, result.getIntValue("code"), result.toJSONString());
    }

    private static JSONArray objList(JSONObject result) {
        return result.getJSONObject("data").getJSONArray("objList");
    }

    /**
     * Sends the body as text/plain, for requirement text that is not JSON, then parses the JSON
     * answer and returns its data field as a string; the GET calls pass a null body.
     */
    private static String text(WebSession web, String method, String path, String body) {
        return JSON.parseObject(web.send(method, path, "text/plain", body).body()).getString("data");
    }

    @Test
    void applicationLifecycleManagerAndRoleCleanup() throws Exception {
        WebSession web = new WebSession(port);
        String[] owner = owner(web);
        String topUnit = owner[0];
        String app = createApplication(web, topUnit, owner[1]);
        // The tenant was just made and holds only this application, so it is the first row listed
        // for that top unit.
        assertEquals(app, objList(web.get("/app/info?topUnit=" + topUnit)).getJSONObject(0).getString("applicationId"));
        // a new application comes with its two default modules, its file library and its manager
        assertEquals(2, web.get("/app/info/" + app + "/statistics").getJSONObject("data").getIntValue("moduleCount"));
        // The application's file library is looked up by the application id and reports that same
        // id as its libraryId.
        assertEquals(app, web.get("/file/info/library/" + app).getJSONObject("data").getString("libraryId"));
        assertEquals(owner[1], web.get("/app/info/manager/" + app).getJSONObject("data").getString("userCode"));

        // The rename PUT carries topUnit along with the id. The config PUT stores a theme, and
        // reading the application back shows it under appSetUp.
        ok(web.call("PUT", "/app/info", JSONObject.of("applicationId", app, "topUnit", topUnit, "appName", "Sales")));
        ok(web.call("PUT", "/app/info/config/" + app, JSONObject.of("theme", "dark")));
        JSONObject running = web.get("/app/info/" + app).getJSONObject("data");
        assertEquals("Sales", running.getString("appName"));
        assertEquals("dark", running.getJSONObject("appSetUp").getString("theme"));
        // The answer of this PUT is not checked; reading the requirement back through text() shows
        // it was stored unchanged.
        web.send("PUT", "/app/info/requirement/" + app, "text/plain", "orders are tracked");
        assertEquals("orders are tracked", text(web, "GET", "/app/info/requirement/" + app, null));
        // While the application exists, its detail reports appStatus "T". After the delete below,
        // the same detail reports "F".
        assertEquals("T", web.get("/app/info/detail/" + app).getJSONObject("data").getString("appStatus"));

        // This second user is signed up but joins no tenant, so creating an application in the
        // owner's tenant answers code 403.
        WebSession other = new WebSession(port);
        other.signUp("q" + WebSession.unique(), "Secret#2026");
        String otherCode = other.userCode();
        assertEquals(403, other.call("POST", "/app/info", JSONObject.of("appName", "x", "topUnit", topUnit,
            "projectManager", otherCode)).getIntValue("code"));
        // The owner hands the manager role to the second user, and the manager lookup then names
        // that user.
        ok(web.call("PUT", "/app/info/chgPM/" + app, JSONObject.of("newManagerId", otherCode)));
        assertEquals(otherCode, web.get("/app/info/manager/" + app).getJSONObject("data").getString("userCode"));

        // deleting the application drops its roles and their powers
        ok(web.call("POST", "/sys/power/role", JSONObject.of("roleName", "clerk", "topUnit", topUnit, "applicationId", app)));
        // The role just made is the only one for this application, so it is at index 0; its code
        // is needed to grant it a power.
        String role = web.get("/sys/power/appRole/" + app + "?topUnit=" + topUnit).getJSONArray("data").getJSONObject(0)
            .getString("roleCode");
        String api = "api" + WebSession.unique();
        // The API record is inserted with a unique id and tied to the tenant and application, so
        // the role power granted next has an API to point at.
        jdbcTemplate.update("insert into F_OPT_API_INFO (OPT_API_ID, OPT_NAME, TOP_UNIT, APPLICATION_ID) values (?,?,?,?)",
            api, "list orders", topUnit, app);
        ok(web.call("POST", "/sys/power/rolePower?topUnit=" + topUnit, JSONObject.of("roleCode", role, "optApiId", api)));
        // After the delete, the application's status reads "F", and both the role list and the
        // power list of the API come back empty.
        ok(web.call("DELETE", "/app/info/" + app, null));
        assertEquals("F", web.get("/app/info/detail/" + app).getJSONObject("data").getString("appStatus"));
        assertTrue(web.get("/sys/power/appRole/" + app + "?topUnit=" + topUnit).getJSONArray("data").isEmpty());
        // The grant is also looked up from the API side, so the power row made above must be gone
        // along with the role.
        assertTrue(web.get("/sys/power/rolePower/api/" + api).getJSONArray("data").isEmpty());
    }

    @Test
    void resourcesModulesProblemsAndPackages() throws Exception {
        WebSession web = new WebSession(port);
        String[] owner = owner(web);
        String topUnit = owner[0];
        String app = createApplication(web, topUnit, owner[1]);

        String rule = "R" + WebSession.unique();
        // The rule is inserted under TOP_UNIT 'system' with a unique id. It is then linked to the
        // application as a resource of type "3", and the test expects it under checkRules but not
        // under services.
        jdbcTemplate.update("insert into F_DATA_CHECK_RULE (RULE_ID, RULE_NAME, TOP_UNIT) values (?,?,'system')", rule, "mobile");
        ok(web.call("POST", "/app/info/resources", JSONObject.of("applicationId", app, "resourceId", rule,
            "resourceType", "3", "topUnit", topUnit)));
        assertEquals(rule, objList(web.get("/app/info/resources/checkRules/" + app)).getJSONObject(0).getString("ruleId"));
        assertTrue(objList(web.get("/app/info/resources/services/" + app)).isEmpty());
        // Unlinking by application id and resource id empties the checkRules list again.
        ok(web.call("DELETE", "/app/info/resources/" + app + "/" + rule, null));
        assertTrue(objList(web.get("/app/info/resources/checkRules/" + app)).isEmpty());

        // Builds the chain Sales, then Bills under Sales, then Notes under Bills, through
        // preModuleId. Sales and Notes are put in the toolbar and Bills is not.
        String sales = web.call("POST", "/app/module", JSONObject.of("applicationId", app, "moduleName", "Sales",
            "isInToolbar", "T")).getJSONObject("data").getString("moduleId");
        String bills = web.call("POST", "/app/module", JSONObject.of("applicationId", app, "moduleName", "Bills",
            "preModuleId", sales, "isInToolbar", "F")).getJSONObject("data").getString("moduleId");
        String notes = web.call("POST", "/app/module", JSONObject.of("applicationId", app, "moduleName", "Notes",
            "preModuleId", bills, "isInToolbar", "T")).getJSONObject("data").getString("moduleId");
        // Worked count: the two default modules plus the three just made give 5.
        assertEquals(5, web.get("/app/module/list/" + app).getJSONArray("data").size());
        // onlyMenu keeps the "T" toolbar modules, here Sales and Notes. The names are sorted
        // because the list order is not what is being checked.
        assertEquals(List.of("Notes", "Sales"), web.get("/app/module/list/" + app + "?onlyMenu=true").getJSONArray("data")
            .stream().map(m -> ((JSONObject) m).getString("moduleName")).sorted().toList());
        // sub modules cover every depth; onlyMenu keeps the toolbar ones, also under a hidden parent
        assertEquals(2, web.get("/app/module/subModules/" + sales).getJSONArray("data").size());
        // Of the two sub modules, Bills and Notes, only Notes is in the toolbar, so it must be the
        // first and only row.
        assertEquals(notes, web.get("/app/module/subModules/" + sales + "?onlyMenu=true").getJSONArray("data")
            .getJSONObject(0).getString("moduleId"));
        // The PUT renames Bills to Invoices, keeps Sales as its parent and sends no isInToolbar.
        // Reading by id then shows the new name.
        ok(web.call("PUT", "/app/module", JSONObject.of("moduleId", bills, "applicationId", app, "moduleName", "Invoices",
            "preModuleId", sales)));
        assertEquals("Invoices", web.get("/app/module/" + bills).getJSONObject("data").getString("moduleName"));
        web.send("PUT", "/app/module/requirement/" + bills, "text/plain", "numbered invoices");
        assertEquals("numbered invoices", text(web, "GET", "/app/module/requirement/" + bills, null));
        // The table design is stored as JSON and read back with "invoice" at tables[0].
        ok(web.call("PUT", "/app/module/tableDesign/" + bills, JSONObject.of("tables", List.of("invoice"))));
        assertEquals("invoice", web.get("/app/module/tableDesign/" + bills).getJSONObject("data").getJSONArray("tables")
            .getString(0));
        // Removing Notes leaves only Bills under Sales, so the count of sub modules drops from 2
        // to 1.
        ok(web.call("DELETE", "/app/module/" + notes, null));
        assertEquals(1, web.get("/app/module/subModules/" + sales).getJSONArray("data").size());

        // A problem of type "M" is tied to Bills through relationId. Its own problemId, taken from
        // the answer, reads it back.
        JSONObject problem = web.call("POST", "/app/problem", JSONObject.of("applicationId", app, "relationId", bills,
            "problemType", "M", "problemContent", "unknown field")).getJSONObject("data");
        assertEquals("unknown field", web.get("/app/problem/" + problem.getString("problemId")).getJSONObject("data")
            .getString("problemContent"));
        // One problem is listed for Bills. Deleting by relation clears it, and the
        // application-wide list then shows none.
        assertEquals(1, objList(web.get("/app/problem/relation/" + bills + "?applicationId=" + app)).size());
        ok(web.call("DELETE", "/app/problem/relation/" + bills + "?applicationId=" + app, null));
        assertTrue(objList(web.get("/app/problem/application/" + app)).isEmpty());

        // A package of type "A", version 1.0, is listed by tenant; after its deletion the tenant's
        // list is empty.
        String apk = web.call("POST", "/app/apk", JSONObject.of("applicationId", app, "apkType", "A", "apkVersion", "1.0",
            "topUnit", topUnit)).getJSONObject("data").getString("apkId");
        assertEquals(apk, objList(web.get("/app/apk/list/" + topUnit)).getJSONObject(0).getString("apkId"));
        ok(web.call("DELETE", "/app/apk/" + apk, null));
        assertTrue(objList(web.get("/app/apk/list/" + topUnit)).isEmpty());
    }

    @Test
    void pageDraftsPublishAndRecycle() throws Exception {
        WebSession web = new WebSession(port);
        String[] owner = owner(web);
        String topUnit = owner[0];
        String app = createApplication(web, topUnit, owner[1]);
        // Takes the first listed module of the new application, which at this point can only be
        // one of its two defaults.
        String module = web.get("/app/module/list/" + app).getJSONArray("data").getJSONObject(0).getString("moduleId");
        // The page definition and data structure travel as JSON strings. The same body is reused
        // for the update and for the outsider's attempt.
        JSONObject draft = JSONObject.of("pageName", "Order form", "moduleId", module, "applicationId", app,
            "topUnit", topUnit, "pageDefinition", "{\"fields\":[\"no\"]}", "dataStructure", "{\"table\":\"orders\"}");
        String page = web.call("POST", "/page/info/draft", draft).getJSONObject("data").getString("pageId");
        // Adding pageId to the same body turns the next call into an update of the draft.
        draft.put("pageId", page);
        draft.put("pageName", "Order sheet");
        ok(web.call("PUT", "/page/info/draft", draft));
        assertEquals("Order sheet", web.get("/page/info/draft/" + page).getJSONObject("data").getString("pageName"));
        assertEquals(1, web.get("/page/info/draft/module/" + module).getJSONArray("data").size());
        assertEquals(1, objList(web.get("/page/info/draft/query?applicationId=" + app)).size());
        // draftDefinition answers the data structure parsed into an object under "structure", so
        // its table reads "orders".
        assertEquals("orders", web.get("/page/info/draftDefinition/" + page).getJSONObject("data")
            .getJSONObject("structure").getString("table"));

        // Publishing makes the definition readable with the page definition parsed under "page",
        // giving "no" as its first field.
        ok(web.call("POST", "/page/info/publish/" + page, null));
        assertEquals("no", web.get("/page/info/definition/" + page).getJSONObject("data").getJSONObject("page")
            .getJSONArray("fields").getString(0));
        // Recycling takes the draft out of the module's draft list and puts it on the
        // application's recycle list; recovering brings it back.
        ok(web.call("POST", "/page/info/recycle/" + page, null));
        assertTrue(web.get("/page/info/draft/module/" + module).getJSONArray("data").isEmpty());
        assertEquals(page, objList(web.get("/page/info/recycle?applicationId=" + app)).getJSONObject(0).getString("pageId"));
        ok(web.call("POST", "/page/info/recover/" + page, null));
        assertEquals(1, web.get("/page/info/draft/module/" + module).getJSONArray("data").size());
        // The page is recycled again so that clearRecycle, which takes a list of page ids as its
        // body, has it to remove.
        ok(web.call("POST", "/page/info/recycle/" + page, null));
        ok(web.call("POST", "/page/info/clearRecycle", List.of(page)));
        assertTrue(objList(web.get("/page/info/recycle?applicationId=" + app)).isEmpty());

        // The outsider signs up without joining the tenant. With pageId removed, the request is a
        // create like the owner's first one, and it answers code 403.
        WebSession outsider = new WebSession(port);
        outsider.signUp("o" + WebSession.unique(), "Secret#2026");
        draft.remove("pageId");
        assertEquals(403, outsider.call("POST", "/page/info/draft", draft).getIntValue("code"));
    }

    @Test
    void helpDocumentsTreeContentSearchMoveAndDelete() throws Exception {
        WebSession web = new WebSession(port);
        // The owner is made first because the work-group row inserted next needs its user code and
        // top unit.
        String[] owner = owner(web);
        // the AI chat searches the help of the platform itself, application "evnerix"
        jdbcTemplate.update("insert into f_work_group (group_id, user_code, TOP_UNIT, role_code) values ('evnerix',?,?,'developer')",
            owner[1], owner[0]);
        // A top-level document with no parent, in the owner's tenant under the application
        // "evnerix".
        JSONObject doc = JSONObject.of("applicationId", "evnerix", "topUnit", owner[0], "docTitle", "Getting started");
        ok(web.call("POST", "/pm/help", doc));
        // A unique word, so that the search later matches this document's content alone.
        String word = "w" + WebSession.unique();
        // The "evnerix" tree can hold documents of other tenants, so the rows are filtered by top
        // unit to find the one just made; its id becomes the parent of the next document.
        String parent = web.get("/pm/help/tree/evnerix").getJSONArray("data").stream().map(d -> (JSONObject) d)
            .filter(d -> owner[0].equals(d.getString("topUnit"))).findFirst().orElseThrow().getString("docId");
        // The same body gets a new title and parentDocId, so the second POST makes a child of
        // Getting started.
        doc.put("docTitle", "Modules");
        doc.put("parentDocId", parent);
        ok(web.call("POST", "/pm/help", doc));
        // Content is sent as text/plain with the document id in the query, and it reads back
        // unchanged as docFile, markup included.
        web.send("PUT", "/pm/help/content?docId=" + parent, "text/plain", "<p>Press <b>New</b> to add " + word + "</p>");
        assertEquals("<p>Press <b>New</b> to add " + word + "</p>",
            web.get("/pm/help/" + parent).getJSONObject("data").getString("docFile"));
        // Searching for the unique word yields a one-element list holding exactly that content.
        assertEquals(List.of("<p>Press <b>New</b> to add " + word + "</p>"), helpDocManager.fullSearchHelp4Ai(word));

        // The parent's node is found by docId, and its first child is the Modules document.
        JSONObject tree = web.get("/pm/help/tree/evnerix").getJSONArray("data").stream().map(d -> (JSONObject) d)
            .filter(d -> parent.equals(d.getString("docId"))).findFirst().orElseThrow();
        String child = tree.getJSONArray("children").getJSONObject(0).getString("docId");
        // While the parent still has a child, its delete answers code 611 rather than 0.
        assertEquals(611, web.call("DELETE", "/pm/help/" + parent, null).getIntValue("code"));
        // The move sends docOrder 1 and no parent id, after which the child's parentDocId reads
        // null, putting it at the top level.
        ok(web.call("PUT", "/pm/help/move?docId=" + child + "&docOrder=1", null));
        assertTrue(web.get("/pm/help/" + child).getJSONObject("data").getString("parentDocId") == null);
        // Now childless, the parent deletes with code 0, and its content is no longer found by the
        // search.
        ok(web.call("DELETE", "/pm/help/" + parent, null));
        assertTrue(helpDocManager.fullSearchHelp4Ai(word).isEmpty());
        // Removes the child as well, leaving none of the help documents this test made.
        ok(web.call("DELETE", "/pm/help/" + child, null));
    }
}
