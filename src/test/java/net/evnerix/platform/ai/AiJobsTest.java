/*
 * Starts the whole application on a random port and calls the AI endpoints over HTTP through
 * WebSession. Each test signs up a new user in its own session. The ChatModel bean is wrapped as a
 * Mockito spy, so tests can capture the Prompt the platform sends and check its options and
 * history. ChatMemory is injected to check conversation histories directly, and JdbcTemplate to
 * insert a work-group row. The tests cover chat in blocking and streamed form, the design
 * generators, the API agent, text-to-SQL over registered tables, and the download endpoints.
 */
package net.evnerix.platform.ai;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONObject;

import java.io.ByteArrayInputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import net.evnerix.platform.WebSession;
import net.evnerix.platform.config.IdePlatformApplication;

import org.junit.jupiter.api.Test;
import org.mockito.ArgumentCaptor;
import org.springframework.ai.chat.memory.ChatMemory;
import org.springframework.ai.chat.model.ChatModel;
import org.springframework.ai.chat.prompt.Prompt;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.context.bean.override.mockito.MockitoSpyBean;

/**
 * The AI helpers on the started program, against the language model stand-in (stubs/servers/DashScopeServer).
 */
@SpringBootTest(classes = IdePlatformApplication.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class AiJobsTest {

    /**
     * The database name comes from the DATA_DB_NAME environment variable, with evnerix_data as the
     * default. textToSqlOverTheRegisteredMetadata registers this URL as a data service.
     */
    private static final String DATA_DB = "jdbc:mariadb://localhost:3306/" + System.getenv().getOrDefault("DATA_DB_NAME", "evnerix_data");

    @LocalServerPort
    int port;

    @Autowired
    ChatMemory chatMemory;

    @Autowired
    JdbcTemplate jdbcTemplate;

    /** the model the platform calls, watched for what it is sent */
    @MockitoSpyBean
    ChatModel chatModel;

    /**
     * A new session has its own cookie jar. The unique login name keeps repeated runs from
     * colliding. signUp registers through a mailed code and then signs in.
     */
    private WebSession signedUp() throws Exception {
        WebSession web = new WebSession(port);
        web.signUp("a" + WebSession.unique(), "Secret#2026");
        return web;
    }

    @Test
    void chatAnswersBlockingStreamedAndFromTheHelpDocuments() throws Exception {
        WebSession web = signedUp();
        String tenant = web.createTenant();
        // The expected reply to 你好 is 收到：你好.
        assertEquals("收到：你好", web.call("POST", "/ai/chat/send", JSONObject.of("message", "你好", "conversationId", "c1"))
            .getString("data"));
        // without a temperature in the request the model gets the chat's default
        ArgumentCaptor<Prompt> sent = ArgumentCaptor.forClass(Prompt.class);
        // Passes only if call was made exactly once so far, and captures that prompt.
        verify(chatModel).call(sent.capture());
        // The request carries no temperature, so this checks the chat's default value.
        assertEquals(0.7, sent.getValue().getOptions().getTemperature());
        // Read through exchange as raw bytes, so the whole event stream comes back as one text.
        String events = new String(web.exchange("POST", "/ai/chat/sse-send", JSONObject.of("message", "再见", "conversationId", "c1")
            .toJSONString().getBytes(StandardCharsets.UTF_8), "Content-Type", "application/json").body(), StandardCharsets.UTF_8);
        // The stream must name its message events, carry the reply and end with the [DONE] marker.
        // The full stream is the failure message.
        assertTrue(events.contains("event:message") && events.contains("收到：再见") && events.contains("[DONE]"), events);
        // the conversation's history goes with its next question, until it is cleared
        verify(chatModel).stream(sent.capture());
        // The streamed question in c1 carries the earlier blocking exchange, so history is shared
        // between both endpoints.
        assertTrue(sent.getValue().getContents().contains("你好"));
        web.call("DELETE", "/ai/chat/history/c1", null);
        web.call("POST", "/ai/chat/send", JSONObject.of("message", "again", "conversationId", "c1"));
        // Two calls in total counting the first one. getValue returns the latest capture.
        verify(chatModel, times(2)).call(sent.capture());
        // After clearing c1, its next prompt no longer holds the earlier message.
        assertFalse(sent.getValue().getContents().contains("你好"));

        // the platform's help documents belong to the application "evnerix"; its developers write them
        jdbcTemplate.update("insert into f_work_group (group_id, user_code, TOP_UNIT, role_code) values ('evnerix', ?, ?, 'developer')",
            web.userCode(), tenant);
        // A unique title lets the test find its own document in the tree, and lets the help lookup
        // match only this document.
        String word = "w" + WebSession.unique();
        web.call("POST", "/pm/help", JSONObject.of("docTitle", word, "applicationId", "evnerix", "topUnit", tenant));
        String docId = web.get("/pm/help/tree/evnerix").getJSONArray("data").stream().map(JSONObject.class::cast)
            .filter(doc -> word.equals(doc.getString("docTitle"))).findFirst().orElseThrow().getString("docId");
        String text = "leave " + word + " needs the manager";
        // The document body is stored as plain text through a PUT with the document id in the
        // query.
        web.exchange("PUT", "/pm/help/content?docId=" + docId, text.getBytes(StandardCharsets.UTF_8), "Content-Type", "text/plain");
        // needHelpDoc makes the reply include the matching document, so the full text must appear
        // in the answer.
        assertTrue(web.call("POST", "/ai/chat/send", JSONObject.of("message", "leave " + word, "conversationId", "c2",
            "needHelpDoc", true)).getString("data").contains(text));
        // without a conversation id the chat still answers
        assertEquals(0, web.call("POST", "/ai/chat/send", JSONObject.of("message", "你好")).getIntValue("code"));
    }

    @Test
    void designGeneratorsReturnWhatTheirCallersParseAndKeepEachConversation() throws Exception {
        WebSession web = signedUp();
        // Conversation f1 collects the flow, module and table requests below.
        JSONObject flow = web.call("POST", "/ai/design/gen-flow", JSONObject.of("description", "员工申请，组长审批", "conversationId", "f1"))
            .getJSONObject("data");
        // The generated flow must list its nodes with types A, C, C, F in this order.
        assertEquals(List.of("A", "C", "C", "F"), flow.getJSONArray("nodeList").stream()
            .map(n -> ((JSONObject) n).getString("nodeType")).toList());
        // Without a conversation id the generator still answers with code 0.
        assertEquals(0, web.call("POST", "/ai/design/gen-flow", JSONObject.of("description", "员工申请，组长审批")).getIntValue("code"));
        // The description names two modules, and two are expected back.
        assertEquals(2, web.call("POST", "/ai/design/gen-modules", JSONObject.of("description", "图书借阅，读者管理", "conversationId", "f1"))
            .getJSONObject("data").getJSONArray("modules").size());
        assertEquals("图书", web.call("POST", "/ai/design/gen-tables", JSONObject.of("description", "图书", "conversationId", "f1"))
            .getJSONObject("data").getJSONArray("tables").getJSONObject(0).getJSONObject("tableInfo").getString("tableLabelName"));
        // the generated role formula evaluates: the tenant's creator holds its station PT
        String tenant = web.createTenant();
        // This request and the formula request below form conversation f2.
        String roleFormula = web.call("POST", "/ai/design/gen-role-express", JSONObject.of("description", "岗位 PT 的人员",
            "conversationId", "f2")).getString("data");
        // The formula is URL-encoded for the query. For the new tenant it must resolve to exactly
        // the current user, the tenant's creator.
        assertEquals(List.of(web.userCode()), web.get("/res/roleFormula/calcUsers?topUnit=" + tenant + "&formula="
            + URLEncoder.encode(roleFormula, StandardCharsets.UTF_8)).getJSONArray("data").stream()
            .map(u -> ((JSONObject) u).getString("userCode")).toList());
        assertEquals("amount > 100", web.call("POST", "/ai/design/gen-formula", JSONObject.of("description", "amount 大于 100",
            "conversationId", "f2")).getString("data"));

        // each conversation keeps its own history, and clearing one leaves the other
        int kept = chatMemory.get("f2").size();
        // f1 took three requests and f2 two, so f1's history must be longer than f2's.
        assertTrue(kept > 0 && chatMemory.get("f1").size() > kept);
        web.call("DELETE", "/ai/design/history/f1", null);
        // Clearing f1 empties it and leaves f2 at its earlier size.
        assertTrue(chatMemory.get("f1").isEmpty());
        assertEquals(kept, chatMemory.get("f2").size());
    }

    @Test
    void apiAgentFlowPassesValidationAndRunsOncePublished() throws Exception {
        WebSession web = signedUp();
        String tenant = web.createTenant();
        String app = web.createApp(tenant, "agent");
        JSONObject flow = web.call("POST", "/ai/apiAgent/gen-api", JSONObject.of("description", "定义一组常量", "conversationId", "g1"))
            .getJSONObject("data");
        // The generated API flow must be a start, a define and a results node in this order.
        assertEquals(List.of("start", "define", "results"), flow.getJSONArray("nodes").stream()
            .map(n -> ((JSONObject) n).getString("type")).toList());
        // Published under a unique route with task type G so it can be run by GET.
        String api = web.publishApi(tenant, app, "/agent" + WebSession.unique(), "G", flow.toJSONString());
        // Running the published API returns the object the define node builds.
        assertEquals(JSONObject.of("name", "示例", "value", 1), web.get("/dde/run/" + api).getJSONObject("data"));
        // the example flow that the agent is taught with runs as well
        String example = new String(web.exchange("GET", "/ai/download/template/optFlowExample", null).body(), StandardCharsets.UTF_8);
        // The example template is published as its own API and run the same way.
        JSONObject big = web.get("/dde/run/" + web.publishApi(tenant, app, "/example" + WebSession.unique(), "G", example));
        // The expected result is the single row shown. The full response is the failure message.
        assertEquals(JSON.parseArray("[{\"no\":\"A2\",\"amount\":120}]"), big.getJSONArray("data"), big.toJSONString());
        web.call("DELETE", "/ai/apiAgent/history/g1", null);
        // Clearing g1 also empties the g1-plan history.
        assertTrue(chatMemory.get("g1").isEmpty() && chatMemory.get("g1-plan").isEmpty());
    }

    @Test
    void textToSqlOverTheRegisteredMetadata() throws Exception {
        WebSession web = signedUp();
        String tenant = web.createTenant();
        // Registers the data database as a service of type D for the tenant. The returned
        // serviceId is the databaseId used by gen-sql.
        String database = web.call("POST", "/res/service", JSONObject.of("topUnit", tenant, "databaseName", "data",
            "serviceType", "D", "databaseUrl", DATA_DB, "username", "evnerix", "password", "evnerix")).getJSONObject("data").getString("serviceId");
        // The unique suffix is upper-cased to match the upper-case column names.
        String table = "T_BOOK_" + WebSession.unique().toUpperCase();
        // The book table has two string columns, and BOOK_NO is the primary key.
        String tableId = web.call("POST", "/res/table", JSONObject.of("serviceId", database, "tableName", table, "tableLabelName", "图书",
            "metadataJson", JSON.parseObject("{\"columns\":[{\"columnName\":\"BOOK_NO\",\"fieldType\":\"string\",\"maxLength\":32,"
                + "\"primaryKey\":true},{\"columnName\":\"TITLE\",\"fieldType\":\"string\",\"maxLength\":100}]}")))
            .getJSONObject("data").getString("tableId");
        // Published so the table is visible to the metadata the generator reads.
        web.call("POST", "/res/table/publish/" + tableId, null);
        // another table of the database, which the task does not name
        web.call("POST", "/res/table/publish/" + web.call("POST", "/res/table", JSONObject.of("serviceId", database, "tableName",
            "T_READER_" + WebSession.unique().toUpperCase(), "tableLabelName", "读者", "metadataJson", JSON.parseObject(
                "{\"columns\":[{\"columnName\":\"READER_NO\",\"fieldType\":\"string\",\"maxLength\":32,\"primaryKey\":true}]}")))
            .getJSONObject("data").getString("tableId"), null);
        // The expected text has one bracketed condition per column of the book table and nothing
        // from the reader table.
        String expected = "select BOOK_NO, TITLE from " + table
            + " where 1=1 [ :book_no | and BOOK_NO = :book_no ] [ :title | and TITLE = :title ]";
        // The first request names no tables, so the generator has to pick the book table from the
        // description alone.
        assertEquals(expected, web.call("POST", "/ai/design/gen-sql", JSONObject.of("databaseId", database, "description", "查询图书",
            "conversationId", "s1"))
            .getJSONObject("data").getString("sql"));
        // The table id the metadata listing gives for the book table, found by its name.
        String metaId = web.get("/res/meta/tables/" + database).getJSONObject("data").getJSONArray("objList").stream()
            .map(JSONObject.class::cast).filter(t -> table.equals(t.getString("tableName"))).findFirst().orElseThrow().getString("tableId");
        // Limiting the request to that table id in the same conversation must give the same SQL.
        assertEquals(expected, web.call("POST", "/ai/design/gen-sql", JSONObject.of("databaseId", database, "tableIds", List.of(metaId),
            "description", "按书号查询", "conversationId", "s1")).getJSONObject("data").getString("sql"));
    }

    @Test
    void promptsTemplatesAndNodeParametersAreDownloaded() throws Exception {
        WebSession web = signedUp();
        // The ParamDriverSql prompt is served as text and must contain :参数名.
        assertTrue(new String(web.exchange("GET", "/ai/download/prompt/ParamDriverSql", null).body(), StandardCharsets.UTF_8)
            .contains(":参数名"));
        // The node-list template is a JSON object keyed by node type and must include sqlS.
        assertTrue(JSON.parseObject(web.exchange("GET", "/ai/download/template/optNodeList", null).body()).containsKey("sqlS"));
        assertTrue(JSON.parseObject(web.exchange("GET", "/ai/download/nodeParams/sqlS", null).body()).containsKey("querySql"));
        // each node's template names what its operation requires
        assertTrue(JSON.parseObject(web.exchange("GET", "/ai/download/nodeParams/desensitize", null).body()).containsKey("targetData"));
        assertTrue(JSON.parseObject(web.exchange("GET", "/ai/download/nodeParams/check", null).body()).containsKey("targetData"));
        // The workCalendar parameters must name all three keys.
        assertTrue(JSON.parseObject(web.exchange("GET", "/ai/download/nodeParams/workCalendar", null).body()).keySet()
            .containsAll(List.of("calcType", "startDate", "timeLimit")));
        // get parses the body as JSON, so an unknown prompt must answer with a JSON body whose
        // code is 404.
        assertEquals(404, web.get("/ai/download/prompt/none").getIntValue("code"));
        List<String> names = new ArrayList<>();
        // The all-in-one download is a zip, read entry by entry to collect the names.
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(web.exchange("GET", "/ai/download/all", null).body()))) {
            for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
                names.add(entry.getName());
            }
        }
        // One entry is checked from each of the prompt, template and nested nodeCallParams
        // folders. The collected names are the failure message.
        assertTrue(names.containsAll(List.of("prompt/roleFormula.md", "template/workflowSpecification.json",
            "template/nodeCallParams/define.json")), names.toString());
    }
}
