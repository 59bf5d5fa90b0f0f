/*
 * Designs tables on the running program and publishes them into a registered MariaDB database,
 * then checks the real columns through JDBC metadata. It also covers editing published tables'
 * metadata with option lists and relations, reading columns and parameters from SQL text, building
 * views from SQL, parsing a create statement and translating a label into column names. register
 * gives each test its own user, tenant and data-source record, all pointing at the same physical
 * database. design stores a table design without publishing it, and realColumns reads what the
 * database really holds, so a test can compare design against database. Table names get a unique
 * upper-case suffix so runs do not collide in the shared database.
 */
package net.evnerix.platform.resource;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.evnerix.platform.WebSession;
import net.evnerix.platform.config.IdePlatformApplication;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Table design, DDL, publishing into a registered MariaDB, the published tables' metadata, schema
 * discovery and label translation, on the started program.
 */
@SpringBootTest(classes = IdePlatformApplication.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class TableDesignJobsTest {

    /** The database scripts/hosts.sh makes for registered data sources. */
    private static final String DATA_DB = "jdbc:mariadb://localhost:3306/" + System.getenv().getOrDefault("DATA_DB_NAME", "evnerix_data");

    @LocalServerPort
    int port;

    @Autowired
    JdbcTemplate jdbcTemplate;

    /**
     * Two columns: a string primary key of length 32 and a money amount of 12 digits with 2
     * decimals. The list is immutable, so a test copies it before adding columns.
     */
    private static final List<Map<String, Object>> ORDER_COLUMNS = List.of(
        Map.of("columnName", "ORDER_NO", "fieldLabelName", "单号", "fieldType", "string", "maxLength", 32, "primaryKey", true),
        Map.of("columnName", "AMOUNT", "fieldLabelName", "金额", "fieldType", "money", "maxLength", 12, "scale", 2));

    private record Registered(WebSession web, String tenant, String serviceId) {
    }

    /**
     * Each call signs up a new user, makes a new tenant and registers the shared data database as
     * a new source, so two calls give two separate source ids over one database.
     */
    private Registered register() throws Exception {
        WebSession web = new WebSession(port);
        web.signUp("t" + WebSession.unique(), "Secret#2026");
        String tenant = web.createTenant();
        String serviceId = web.call("POST", "/res/service", JSONObject.of("topUnit", tenant, "databaseName", "data",
            "serviceType", "D", "databaseUrl", DATA_DB, "username", "evnerix", "password", "evnerix"))
            .getJSONObject("data").getString("serviceId");
        return new Registered(web, tenant, serviceId);
    }

    /**
     * Stores a design under the source and returns its table id; nothing is created in the
     * database until it is published.
     */
    private static String design(Registered db, String tableName, List<Map<String, Object>> columns) {
        return db.web().call("POST", "/res/table", JSONObject.of("serviceId", db.serviceId(), "tableName", tableName,
            "tableLabelName", "订单", "metadataJson", Map.of("columns", columns))).getJSONObject("data").getString("tableId");
    }

    /**
     * Lists "NAME type" for each real column, in ordinal order as JDBC getColumns sorts them, with
     * the type name lower-cased and no length, e.g. "ORDER_NO varchar". The table name is
     * lower-cased for the lookup, so the server is expected to keep table names in lower case.
     */
    private static List<String> realColumns(String tableName) throws Exception {
        List<String> columns = new ArrayList<>();
        try (Connection conn = DriverManager.getConnection(DATA_DB, "evnerix", "evnerix");
             ResultSet rs = conn.getMetaData().getColumns(conn.getCatalog(), null, tableName.toLowerCase(), "%")) {
            while (rs.next()) {
                columns.add(rs.getString("COLUMN_NAME") + " " + rs.getString("TYPE_NAME").toLowerCase());
            }
        }
        return columns;
    }

    @Test
    void designedTablesArePublishedIntoTheRegisteredDatabase() throws Exception {
        Registered db = register();
        WebSession web = db.web();
        String table = "T_ORDER_" + WebSession.unique().toUpperCase();
        String tableId = design(db, table, ORDER_COLUMNS);
        // "N" is the publish status expected of a design that has never been published.
        assertEquals("N", web.get("/res/table/" + tableId).getJSONObject("data").getString("publishStatus"));
        // The generated DDL maps the string key to varchar(32), not null, with its label as the
        // column comment.
        assertTrue(web.get("/res/table/sql/" + tableId).getString("data").contains("ORDER_NO varchar(32) not null comment '单号'"));

        JSONObject published = web.call("POST", "/res/table/publish/" + tableId, null);
        assertEquals(0, published.getIntValue("code"), published.toJSONString());
        assertEquals(List.of("ORDER_NO varchar", "AMOUNT decimal"), realColumns(table));
        // The publish reply's data is the id of a log row, which must carry a publish time.
        assertNotNull(jdbcTemplate.queryForObject("select publish_time from f_table_publish_log where publish_ID = ?",
            java.util.Date.class, published.getString("data")));

        // The copy keeps the two published columns and adds BUYER of length 64.
        List<Map<String, Object>> more = new ArrayList<>(ORDER_COLUMNS);
        more.add(Map.of("columnName", "BUYER", "fieldType", "string", "maxLength", 64));
        web.call("PUT", "/res/table", JSONObject.of("tableId", tableId, "serviceId", db.serviceId(), "tableName", table,
            "metadataJson", Map.of("columns", more)));
        // Against the published table only the new column differs, so the publish SQL is a single
        // alter statement.
        assertEquals(List.of("alter table " + table + " add column BUYER varchar(64)"),
            web.get("/res/table/publish/sql/" + tableId).getJSONArray("data").toJavaList(String.class));
        assertEquals(0, web.call("POST", "/res/table/publish/" + tableId, null).getIntValue("code"));
        assertTrue(realColumns(table).contains("BUYER varchar"));
        // the design can no more move to another database
        assertEquals(604, web.call("PUT", "/res/table", JSONObject.of("tableId", tableId, "serviceId", "other",
            "tableName", table, "metadataJson", Map.of("columns", more))).getIntValue("code"));

        // a module's tables and a database's tables; one without a primary key fails
        String moduleTable = "T_LINE_" + WebSession.unique().toUpperCase();
        String lineId = design(db, moduleTable, ORDER_COLUMNS);
        String app = web.createApp(db.tenant(), "shop");
        String module = web.call("POST", "/app/module", JSONObject.of("applicationId", app, "moduleName", "orders"))
            .getJSONObject("data").getString("moduleId");
        // The module's table design refers to the line table by its id; publishing the module then
        // counts one table created.
        web.call("PUT", "/app/module/tableDesign/" + module, JSONObject.of("tables", List.of(Map.of("info", Map.of("tableId", lineId)))));
        assertEquals(1, web.call("POST", "/res/table/publishModule/" + module, null).getJSONObject("data").getIntValue("successTables"));
        assertEquals(List.of("ORDER_NO varchar", "AMOUNT decimal"), realColumns(moduleTable));
        // This design has no primary key, so publishing it is expected to fail.
        design(db, "T_NOKEY_" + WebSession.unique().toUpperCase(), List.of(Map.of("columnName", "NAME", "fieldType", "string")));
        // Of the three designs on this source only the keyless one is counted, so designs already
        // published and unchanged are expected to count neither as success nor as failure.
        JSONObject summary = web.call("POST", "/res/table/publishDatabase/" + db.serviceId(), null).getJSONObject("data");
        assertEquals(JSONObject.of("successTables", 0, "failTables", 1), summary);
    }

    @Test
    void publishedTablesMetadataIsBrowsedEditedAndListsItsOptions() throws Exception {
        Registered db = register();
        // A second source over the same database, with a table of its own that must not appear in
        // the first source's listings.
        Registered other = register();
        WebSession web = db.web();
        String table = "T_META_" + WebSession.unique().toUpperCase();
        web.call("POST", "/res/table/publish/" + design(db, table, ORDER_COLUMNS), null);
        String second = "T_META_" + WebSession.unique().toUpperCase();
        web.call("POST", "/res/table/publish/" + design(db, second, ORDER_COLUMNS), null);
        other.web().call("POST", "/res/table/publish/" + design(other, "T_OTHER_" + WebSession.unique().toUpperCase(), ORDER_COLUMNS), null);

        // only the tables of the database in the path, a page at a time
        JSONObject page1 = web.get("/res/meta/tables/" + db.serviceId() + "?pageNo=1&pageSize=1").getJSONObject("data");
        JSONArray tables = page1.getJSONArray("objList");
        JSONArray page2 = web.get("/res/meta/tables/" + db.serviceId() + "?pageNo=2&pageSize=1").getJSONObject("data").getJSONArray("objList");
        assertEquals(2, page1.getJSONObject("pageDesc").getIntValue("totalRows"));
        assertEquals(Set.of(table, second), Set.of(tables.getJSONObject(0).getString("tableName"), page2.getJSONObject(0).getString("tableName")));
        String tableId = tables.getJSONObject(0).getString("tableId");
        // The name is taken from the first page, so the SQL below names the table that tableId
        // belongs to.
        table = tables.getJSONObject(0).getString("tableName");
        assertEquals(2, web.get("/res/meta/columns/" + tableId).getJSONObject("data").getJSONArray("objList").size());
        web.call("PUT", "/res/meta/table/" + tableId, JSONObject.of("tableLabelName", "订单表"));
        assertEquals("订单表", web.get("/res/meta/table/" + tableId).getJSONObject("data").getString("tableLabelName"));
        // Code 611 is the refusal expected for setting this rule on AMOUNT.
        assertEquals(611, web.call("PUT", "/res/meta/column/" + tableId + "/AMOUNT", JSONObject.of("autoCreateRule", "A"))
            .getIntValue("code"));

        // option lists: year, json, sql over the registered database
        web.call("PUT", "/res/meta/column/" + tableId + "/AMOUNT", JSONObject.of("referenceType", "Y"));
        // With option type "Y" the options include "2000", keyed by itself.
        assertEquals("2000", web.get("/res/meta/reference/" + tableId + "/AMOUNT").getJSONObject("data").getString("2000"));
        // The batch update matches AMOUNT in both tables on this source, so it reports 2.
        assertEquals(2, web.call("PUT", "/res/meta/batchUpdateColumn", JSONObject.of("filter", Map.of("serviceId", db.serviceId()),
            "props", Map.of("columnName", "AMOUNT", "referenceType", "2", "referenceData", "{\"1\":\"one\"}"))).getIntValue("data"));
        assertEquals(JSONObject.of("1", "one"), web.get("/res/meta/reference/" + tableId + "/AMOUNT").getJSONObject("data"));
        try (Connection conn = DriverManager.getConnection(DATA_DB, "evnerix", "evnerix"); Statement st = conn.createStatement()) {
            // A row is written straight into the database so the SQL option list has data to
            // return.
            st.execute("insert into " + table + " (ORDER_NO, AMOUNT) values ('A1', 12.5)");
        }
        // The part in square brackets uses the :no parameter; the request below passes no=A1.
        web.call("PUT", "/res/meta/column/" + tableId + "/ORDER_NO", JSONObject.of("referenceType", "3",
            "referenceData", "select ORDER_NO, AMOUNT from " + table + " where 1=1 [ :no | and ORDER_NO = :no ]"));
        // The amount 12.5, stored in a column with 2 decimals, comes back as "12.50".
        assertEquals(JSONObject.of("A1", "12.50"), web.get("/res/meta/reference/" + tableId + "/ORDER_NO?no=A1").getJSONObject("data"));

        web.call("POST", "/res/meta/relation", JSONObject.of("parentTableId", tableId, "childTableId", tableId,
            "relationName", "self", "relationDetail", Map.of("ORDER_NO", "ORDER_NO")));
        // The relation from the table to itself gives the wizard a second entry, whose alias "o_0"
        // builds on the requested alias "o".
        JSONObject wizard = web.get("/res/meta/sqlWizard/" + tableId + "/o").getJSONObject("data");
        assertEquals("MySql", wizard.getString("databaseType"));
        assertEquals("o_0", wizard.getJSONArray("tableList").getJSONObject(1).getString("tableAlias"));
        String relationId = web.get("/res/meta/relations/" + tableId).getJSONObject("data").getJSONArray("objList")
            .getJSONObject(0).getString("relationId");
        assertEquals(0, web.call("DELETE", "/res/meta/relation/" + relationId, null).getIntValue("code"));
        // Listing the database reads its real tables, which come back with lower-case names.
        assertTrue(web.get("/res/meta/database/" + db.serviceId()).getJSONArray("data").toJSONString()
            .contains(table.toLowerCase()));

        // schema discovery: the result columns of a query with a parameter, its parameters, a table's columns
        JSONArray sqlColumns = JSONObject.parseObject(web.send("POST", "/res/schema/sqlColumns/" + db.serviceId() + "?no=A1",
            "text/plain", "select ORDER_NO no, AMOUNT from " + table + " where ORDER_NO = :no").body()).getJSONArray("data");
        assertEquals("money", sqlColumns.getJSONObject(1).getString("fieldType"));
        assertEquals("no", sqlColumns.getJSONObject(0).getString("fieldLabelName"));
        // quoted text holds no parameter
        assertEquals(List.of("a", "b"), JSONObject.parseObject(web.send("POST", "/res/schema/sqlParams", "text/plain",
            "select * from t where a = :a and n = 'at:noon' [ :b | and b = :b ]").body()).getJSONArray("data").stream()
            .map(p -> ((JSONObject) p).getString("key")).toList());
        assertEquals(2, web.call("POST", "/res/schema/tableColumns/" + tableId, null).getJSONArray("data").size());
        // An unknown table id gives code 404.
        assertEquals(404, web.call("POST", "/res/schema/tableColumns/unknown", null).getIntValue("code"));
    }

    @Test
    void viewsAndColumnsComeFromSqlAndLabelsTranslateToColumnNames() throws Exception {
        Registered db = register();
        WebSession web = db.web();
        String table = "T_SRC_" + WebSession.unique().toUpperCase();
        web.call("POST", "/res/table/publish/" + design(db, table, ORDER_COLUMNS), null);
        String view = "V_SRC_" + WebSession.unique().toUpperCase();
        String viewSql = "select ORDER_NO, AMOUNT as TOTAL from " + table;
        // Type "V" makes a view design; its columns are filled in from the SQL by updateViewSql.
        String viewId = web.call("POST", "/res/table", JSONObject.of("serviceId", db.serviceId(), "tableName", view,
            "tableType", "V", "viewSql", viewSql)).getJSONObject("data").getString("tableId");
        JSONObject struct = web.call("POST", "/res/table/updateViewSql", JSONObject.of("tableId", viewId, "serviceId", db.serviceId(),
            "tableName", view, "tableType", "V", "viewSql", viewSql, "metadataJson", Map.of("viewSql", viewSql))).getJSONObject("data");
        // The alias TOTAL names the second column in place of AMOUNT.
        assertEquals(List.of("ORDER_NO", "TOTAL"), struct.getJSONObject("metadataJson").getJSONArray("columns").stream()
            .map(c -> ((JSONObject) c).getString("columnName")).toList());
        assertEquals(0, web.call("POST", "/res/table/publish/" + viewId, null).getIntValue("code"));
        // The published view is read like a table, and its columns carry the source table's types.
        assertEquals(List.of("ORDER_NO varchar", "TOTAL decimal"), realColumns(view));
        // the view's metadata stands under its design's id and name
        assertEquals(view, web.get("/res/meta/table/" + viewId).getJSONObject("data").getString("tableName"));

        // Parses a create statement into columns: varchar becomes string, int integer, decimal
        // money and datetime stays datetime.
        JSONArray parsed = web.call("POST", "/res/table/updateFromSql", JSONObject.of("serviceId", db.serviceId(),
            "metadataJson", Map.of("createSql", "create table T_PARSED (ID varchar(20) not null, QTY int default 0, "
                + "PRICE decimal(10,2), MADE datetime, primary key (ID))")))
            .getJSONObject("data").getJSONObject("metadataJson").getJSONArray("columns");
        assertEquals(List.of("ID string", "QTY integer", "PRICE money", "MADE datetime"), parsed.stream()
            .map(c -> ((JSONObject) c).getString("columnName") + " " + ((JSONObject) c).getString("fieldType")).toList());
        // The default of QTY comes back as the text "0".
        assertEquals("0", parsed.getJSONObject(1).getString("defaultValue"));

        // the translation stand-in answers from the words it is sent
        assertEquals(JSONObject.of("left", "ORDER_ID", "right", "orderId"),
            web.get("/res/table/translate?labelName=order%20id&topUnit=" + db.tenant()).getJSONObject("data"));
    }
}
