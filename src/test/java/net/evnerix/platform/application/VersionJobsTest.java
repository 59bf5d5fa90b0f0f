/*
 * Exercises application versions over HTTP. It covers making draft and published versions and
 * importing them back, downloading a version zip and importing it into another tenant's
 * application, pushing to and pulling from a git remote, per-object git history, and the separate
 * history-version records. Fresh owners come from owner(), each a unique user with a tenant and an
 * application. Tests that move a version use two owners: one makes and downloads it, and the other
 * imports it through upload(). JdbcTemplate reads the rows the endpoints wrote, for example to
 * check that ids were rewritten on import, and changes a row by hand where a later version must
 * differ.
 */
package net.evnerix.platform.application;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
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
 * Application versions, their git history and history versions of an object, on the started program.
 */
@SpringBootTest(classes = IdePlatformApplication.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class VersionJobsTest {

    /**
     * Flow body published as an API in two tests. Start node s leads to define node d, which holds
     * {"x":1}, and d leads to results node r, whose data is the variable d; the edges give that
     * order.
     */
    private static final String FLOW = """
        {"nodes":[{"id":"s","type":"start"},{"id":"d","type":"define","callParams":{"jsonValue":{"x":1}}},
          {"id":"r","type":"results","callParams":{"data":{"__type__":"variable","value":"d"}}}],
         "edges":[{"sourceNodeId":"s","targetNodeId":"d"},{"sourceNodeId":"d","targetNodeId":"r"}]}""";

    /**
     * Port the server was started on; each owner's WebSession is given it.
     */
    @LocalServerPort
    int port;

    /**
     * Reads ids and contents the endpoints wrote, and renames a page or an API row by hand so a
     * later version differs.
     */
    @Autowired
    JdbcTemplate jdbcTemplate;

    /**
     * Bundles an owner's session, tenant top unit and application id, so helpers take one
     * argument.
     */
    private record Owner(WebSession web, String tenant, String app) {
    }

    /**
     * Each call yields an independent owner: a unique user with its own tenant and an application
     * named "versions". Tests that move a version call it twice.
     */
    private Owner owner() throws Exception {
        WebSession web = new WebSession(port);
        web.signUp("v" + WebSession.unique(), "Secret#2026");
        String tenant = web.createTenant();
        String app = web.createApp(tenant, "versions");
        return new Owner(web, tenant, app);
    }

    /**
     * Versions come newest first, as the first test asserts, so callers use index 0 for the
     * latest.
     */
    private JSONArray versions(Owner owner) {
        return owner.web().get("/app/version/list/" + owner.app()).getJSONObject("data").getJSONArray("objList");
    }

    /** The zip uploaded as a version of the other owner's application and imported there as a draft. */
    private void upload(Owner other, byte[] zip, Object resourceMapping) {
        // The zip bytes are posted raw as application/octet-stream with the label "up". The
        // exchanged body is turned into a string and parsed to read its code.
        assertEquals(0, JSONObject.parseObject(new String(other.web().exchange("POST", "/app/version/upload/" + other.app()
            + "?versionLabel=up", zip, "Content-Type", "application/octet-stream").body())).getIntValue("code"));
        // The newest version, at index 0, is the one just uploaded. resourceMapping is sent as the
        // import body: an empty object when nothing is remapped, or an array of
        // oldResourceId/newResourceId pairs.
        assertEquals(0, other.web().call("POST", "/app/version/import/draft/" + other.app() + "/" + versions(other).getJSONObject(0)
            .getString("appVersionId"), resourceMapping).getIntValue("code"));
    }

    private String database(Owner owner, String name) {
        // Registers a data service of type "D" for a MariaDB database of the given name on
        // localhost:3306. It is then attached to the owner's application as a resource of type
        // "1", and the service id is returned.
        String service = owner.web().call("POST", "/res/service", JSONObject.of("topUnit", owner.tenant(), "databaseName", name,
            "serviceType", "D", "databaseUrl", "jdbc:mariadb://localhost:3306/" + name, "username", "evnerix", "password", "evnerix"))
            .getJSONObject("data").getString("serviceId");
        owner.web().call("POST", "/app/info/resources", JSONObject.of("applicationId", owner.app(), "topUnit", owner.tenant(),
            "resourceId", service, "resourceType", "1"));
        return service;
    }

    @Test
    void versionsAreMadeImportedMovedToAnotherTenantAndDeleted() throws Exception {
        Owner owner = owner();
        // Publishes FLOW under a unique path with method "G". The API's draft row names the module
        // that the page and the flow are put into.
        String api = owner.web().publishApi(owner.tenant(), owner.app(), "/v" + WebSession.unique(), "G", FLOW);
        String module = jdbcTemplate.queryForObject("select MODULE_ID from F_OPT_API_DRAFT where OPT_API_ID = ?", String.class, api);
        // a page that calls the API, and a workflow with its graph
        owner.web().call("POST", "/page/info/draft", JSONObject.of("pageName", "form", "moduleId", module,
            "applicationId", owner.app(), "topUnit", owner.tenant(), "pageDefinition", "{\"api\":\"" + api + "\"}"));
        // The create's answer is not read, so the flow's code is found by querying the module's
        // flow drafts; it is the only one there.
        owner.web().call("POST", "/flow/define/draft", JSONObject.of("flowName", "approve", "moduleId", module));
        String flowCode = owner.web().get("/flow/define/draft/query?moduleId=" + module).getJSONObject("data").getJSONArray("objList")
            .getJSONObject(0).getString("flowCode");
        // Stores a graph with node s of type A, node e of type F and a single line from s to e;
        // the import check later looks for lineList in it.
        owner.web().call("PUT", "/flow/define/draft", JSONObject.of("flowCode", flowCode, "topUnit", owner.tenant(), "applicationId",
            owner.app(), "flowJsonDesc", JSONObject.parseObject("{\"nodeList\":[{\"nodeId\":\"s\",\"nodeType\":\"A\"},"
                + "{\"nodeId\":\"e\",\"nodeType\":\"F\"}],\"lineList\":[{\"from\":\"s\",\"to\":\"e\"}]}")));
        // The draft version's answer reports data.success as true.
        assertTrue(owner.web().call("POST", "/app/version/draft/" + owner.app(), JSONObject.of("versionLabel", "v1"))
            .getJSONObject("data").getBooleanValue("success"));
        String pageName = "select PAGE_NAME from f_page_draft where APPLICATION_ID = ?";
        // The page is renamed by hand so that the two versions differ: v1 holds "form" and v2
        // holds "form 2".
        jdbcTemplate.update("update f_page_draft set PAGE_NAME = 'form 2' where APPLICATION_ID = ?", owner.app());
        // The published version's answer gives its id as data.appVersionId.
        String v2 = owner.web().call("POST", "/app/version/published/" + owner.app(), JSONObject.of("versionLabel", "v2"))
            .getJSONObject("data").getString("appVersionId");
        // newest first; the answer names the new version, recorded as published
        assertEquals(List.of("v2", "v1"), versions(owner).stream().map(v -> ((JSONObject) v).getString("versionLabel")).toList());
        assertEquals(v2 + " P", versions(owner).getJSONObject(0).getString("appVersionId") + " "
            + versions(owner).getJSONObject(0).getString("versionType"));
        // As the older of the two, v1 is at index 1.
        String v1 = versions(owner).getJSONObject(1).getString("appVersionId");
        // importing as a draft leaves the pages unpublished; importing as published publishes them; v1's content comes back
        String published = "select count(*) from f_page_define where APPLICATION_ID = ?";
        // The draft import leaves f_page_define empty for the application and turns the page name
        // from "form 2" back to "form".
        assertEquals(0, owner.web().call("POST", "/app/version/import/draft/" + owner.app() + "/" + v1, new JSONObject()).getIntValue("code"));
        assertEquals(0, jdbcTemplate.queryForObject(published, Integer.class, owner.app()));
        assertEquals("form", jdbcTemplate.queryForObject(pageName, String.class, owner.app()));
        // The published import then gives one f_page_define row for the application.
        assertEquals(0, owner.web().call("POST", "/app/version/import/published/" + owner.app() + "/" + v1, new JSONObject())
            .getIntValue("code"));
        assertEquals(1, jdbcTemplate.queryForObject(published, Integer.class, owner.app()));

        // the download answers where the zip is; uploaded into another tenant's application it imports with new ids
        byte[] zip = Files.readAllBytes(Path.of(owner.web().get("/app/version/download/" + v1).getString("data")));
        // A second owner with its own tenant and application receives the zip, imported with an
        // empty mapping.
        Owner other = owner();
        upload(other, zip, new JSONObject());
        // Exactly one API lands in the other application, under an id different from the source
        // API's.
        List<String> imported = jdbcTemplate.queryForList("select OPT_API_ID from F_OPT_API_DRAFT where APPLICATION_ID = ?",
            String.class, other.app());
        assertEquals(1, imported.size());
        assertNotEquals(api, imported.get(0));
        // the page calls the imported API, and the flow has its graph
        assertEquals("{\"api\":\"" + imported.get(0) + "\"}", jdbcTemplate.queryForObject(
            "select PAGE_DEFINITION from f_page_draft where APPLICATION_ID = ?", String.class, other.app()));
        // The flow of version 0 in the other application still carries its lineList.
        assertTrue(jdbcTemplate.queryForObject("select FLOW_JSON_DESC from f_flow_define where APPLICATION_ID = ? and VERSION = 0",
            String.class, other.app()).contains("lineList"));

        // Deleting v1 leaves only v2 in the owner's list.
        assertEquals(0, owner.web().call("DELETE", "/app/version/" + v1, null).getIntValue("code"));
        assertEquals(List.of(v2), versions(owner).stream().map(v -> ((JSONObject) v).getString("appVersionId")).toList());
    }

    @Test
    void versionsAreSyncedToTheRemoteAndPulledBack() throws Exception {
        Owner owner = owner();
        // the remote is the bare repository scripts/hosts.sh serves; each application keeps its own branch
        String remote = System.getenv().getOrDefault("GIT_REMOTE_URL", "http://localhost:18096/platform.git");
        // The remote URL comes from GIT_REMOTE_URL or falls back to the local default. The
        // application id serves as both the local and the remote branch name.
        owner.web().call("PUT", "/app/info", JSONObject.of("applicationId", owner.app(), "topUnit", owner.tenant(), "gitConfig",
            JSONObject.of("gitType", "gitlab", "gitUrl", remote, "gitToken", "local", "localBranch", owner.app(), "remoteBranch", owner.app())));
        // Making the draft version commits it, and the answer gives that commit as gitCommitId.
        String commit = owner.web().call("POST", "/app/version/draft/" + owner.app(), JSONObject.of("versionLabel", "v1"))
            .getJSONObject("data").getString("gitCommitId");
        // Sync and then pull both answer code 0. The pull adds a version labelled "pulled", which
        // is why the labels checked next are {v1, pulled}; a set is used because their order is
        // not checked.
        assertEquals(0, owner.web().call("POST", "/app/version/sync/" + owner.app(), null).getIntValue("code"));
        assertEquals(0, owner.web().call("POST", "/app/version/pull/" + owner.app(), JSONObject.of("versionLabel", "pulled"))
            .getIntValue("code"));
        assertEquals(Set.of("v1", "pulled"), versions(owner).stream().map(v -> ((JSONObject) v).getString("versionLabel"))
            .collect(Collectors.toSet()));
        // git ls-remote prints each matching ref as its hash followed by the ref name. Output
        // starting with the commit shows that the remote branch head is v1's commit; this needs
        // git on the PATH.
        assertTrue(new String(new ProcessBuilder("git", "ls-remote", remote, owner.app()).start().getInputStream().readAllBytes())
            .startsWith(commit));
    }

    @Test
    void gitHistoryContentCommitDiffAndRollbackOfAnObject() throws Exception {
        Owner owner = owner();
        // Publishes FLOW under a unique path starting with /g.
        String api = owner.web().publishApi(owner.tenant(), owner.app(), "/g" + WebSession.unique(), "G", FLOW);
        // Making the draft version commits the API, which gives it its first history entry.
        owner.web().call("POST", "/app/version/draft/" + owner.app(), JSONObject.of("versionLabel", "v1"));
        String module = jdbcTemplate.queryForObject("select MODULE_ID from F_OPT_API_DRAFT where OPT_API_ID = ?", String.class, api);
        // Identifies the object by type "I", the API id and its module, along with the application
        // and tenant.
        String query = "applicationId=" + owner.app() + "&topUnit=" + owner.tenant() + "&objectType=I&objectId=" + api + "&moduleId=" + module;
        JSONArray history = owner.web().get("/app/git/history?" + query).getJSONArray("data");
        assertEquals(1, history.size());
        String commit = history.getJSONObject(0).getString("commitId");
        // The content stored at the first commit contains the API id.
        assertTrue(owner.web().get("/app/git/content?" + query + "&commitId=" + commit).getJSONObject("data")
            .getString("content").contains(api));
        // The API is renamed by hand, and an explicit commit of the object then gives it a second
        // history entry.
        jdbcTemplate.update("update F_OPT_API_DRAFT set OPT_NAME = 'renamed' where OPT_API_ID = ?", api);
        JSONObject object = JSONObject.of("applicationId", owner.app(), "topUnit", owner.tenant(), "objectType", "I", "objectId", api,
            "moduleId", module);
        String second = owner.web().call("POST", "/app/git/commit", object).getJSONObject("data").getString("commitId");
        assertEquals(2, owner.web().get("/app/git/history?" + query).getJSONArray("data").size());
        // The diff between the first and second commits contains the new name.
        assertTrue(owner.web().get("/app/git/diff?" + query + "&commitId1=" + commit + "&commitId2=" + second).getString("data")
            .contains("renamed"));
        object.put("commitId", commit);
        // Rolling back to the first commit adds a commit instead of removing any, so the history
        // grows from 2 to 3 and its newest entry is the commit the rollback reports.
        String rolledBack = owner.web().call("POST", "/app/git/rollback", object).getJSONObject("data").getString("commitId");
        JSONArray after = owner.web().get("/app/git/history?" + query).getJSONArray("data");
        assertEquals(3, after.size());
        assertEquals(after.getJSONObject(0).getString("commitId"), rolledBack);

        // a module's requirement is committed as the version writes it
        owner.web().send("PUT", "/app/module/requirement/" + module, "text/plain", "# needs");
        // The module's requirement text "# needs" is committed as object type "D" without a
        // moduleId. The newest commit then holds exactly that text.
        JSONObject requirement = JSONObject.of("applicationId", owner.app(), "topUnit", owner.tenant(), "objectType", "D", "objectId", module);
        assertEquals(0, owner.web().call("POST", "/app/git/commit", requirement).getIntValue("code"));
        String docQuery = "applicationId=" + owner.app() + "&topUnit=" + owner.tenant() + "&objectType=D&objectId=" + module;
        String docCommit = owner.web().get("/app/git/history?" + docQuery).getJSONArray("data").getJSONObject(0).getString("commitId");
        assertEquals("# needs", owner.web().get("/app/git/content?" + docQuery + "&commitId=" + docCommit).getJSONObject("data")
            .getString("content"));
    }

    @Test
    void historyVersionsOfAnObject() throws Exception {
        Owner owner = owner();
        String relation = "obj" + WebSession.unique();
        // Creates a history record of type "P" for a unique relation id, with {"a":1} as its
        // content.
        owner.web().call("POST", "/app/history/", JSONObject.of("topUnit", owner.tenant(), "applicationId", owner.app(),
            "relationId", relation, "type", "P", "content", "{\"a\":1}"));
        String version = owner.web().get("/app/history/list/" + relation).getJSONObject("data").getJSONArray("objList")
            .getJSONObject(0).getString("versionId");
        // This update sends only versionMemo among the fields, and the read afterwards shows the
        // content kept and the memo set to "second".
        owner.web().call("PUT", "/app/history/", JSONObject.of("versionId", version, "topUnit", owner.tenant(),
            "applicationId", owner.app(), "relationId", relation, "versionMemo", "second"));
        JSONObject read = owner.web().get("/app/history/" + version).getJSONObject("data");
        assertEquals(List.of("{\"a\":1}", "second"), List.of(read.getString("content"), read.getString("versionMemo")));
        // The delete passes topUnit and applicationId as query parameters; afterwards the
        // relation's list is empty.
        owner.web().call("DELETE", "/app/history/" + version + "?topUnit=" + owner.tenant() + "&applicationId=" + owner.app(), null);
        assertEquals(0, owner.web().get("/app/history/list/" + relation).getJSONObject("data").getJSONArray("objList").size());
    }

    @Test
    void aModulesTableMovesWithTheVersionOntoTheOtherTenantsDatabase() throws Exception {
        Owner owner = owner();
        // The data database name comes from DATA_DB_NAME, or "evnerix_data" when it is unset.
        String database = database(owner, System.getenv().getOrDefault("DATA_DB_NAME", "evnerix_data"));
        // The table name is upper-cased, and the schema check below compares it in upper case as
        // well.
        String table = "T_VER_" + WebSession.unique().toUpperCase();
        // The table has a single string column ID, of length 32, as its primary key, and it is
        // published before the version is made.
        String tableId = owner.web().call("POST", "/res/table", JSONObject.of("serviceId", database, "tableName", table, "metadataJson",
            JSON.parseObject("{\"columns\":[{\"columnName\":\"ID\",\"fieldType\":\"string\",\"maxLength\":32,\"primaryKey\":true}]}")))
            .getJSONObject("data").getString("tableId");
        owner.web().call("POST", "/res/table/publish/" + tableId, null);
        // The module "orders" gets a table design that points at the new table's id. Version v1 is
        // then made, and its zip is downloaded as the newest version.
        String module = owner.web().call("POST", "/app/module", JSONObject.of("applicationId", owner.app(), "moduleName", "orders"))
            .getJSONObject("data").getString("moduleId");
        owner.web().call("PUT", "/app/module/tableDesign/" + module, JSON.parseObject("{\"tables\":[{\"info\":{\"tableId\":\"" + tableId + "\"}}]}"));
        owner.web().call("POST", "/app/version/draft/" + owner.app(), JSONObject.of("versionLabel", "v1"));
        byte[] zip = Files.readAllBytes(Path.of(owner.web().get("/app/version/download/" + versions(owner).getJSONObject(0)
            .getString("appVersionId")).getString("data")));

        // the other tenant maps the data source onto its own, here the platform's database: the table is made there
        Owner other = owner();
        // select database() gives the name of the schema the platform itself runs in.
        String platformDb = jdbcTemplate.queryForObject("select database()", String.class);
        String otherDatabase = database(other, platformDb);
        // The mapping pairs the source owner's data service with the other owner's service on the
        // platform schema, so the import creates the table there.
        upload(other, zip, JSONArray.of(JSONObject.of("oldResourceId", database, "newResourceId", otherDatabase)));
        // The table structure imported under the other owner's service has an id different from
        // the source table's.
        String imported = jdbcTemplate.queryForObject("select TABLE_ID from F_TABLE_STRUCT where SERVICE_ID = ?", String.class, otherDatabase);
        assertNotEquals(tableId, imported);
        // The table must exist in the platform schema. Names are compared in upper case, so the
        // case the database stored it in does not matter.
        assertEquals(1, jdbcTemplate.queryForObject("select count(*) from information_schema.tables where table_schema = ? "
            + "and upper(table_name) = ?", Integer.class, platformDb, table));
        // The other application's "orders" module now points its table design at the imported
        // table id.
        assertEquals(imported, JSON.parseObject(jdbcTemplate.queryForObject("select TABLE_DESIGN_JSON from f_module_info "
            + "where APPLICATION_ID = ? and MODULE_NAME = 'orders'", String.class, other.app()))
            .getJSONArray("tables").getJSONObject(0).getJSONObject("info").getString("tableId"));
    }
}
