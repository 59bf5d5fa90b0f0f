/*
 * Checks the API engine's file nodes end to end. Each test signs up a fresh user, creates a tenant
 * and an app, and publishes a chain of nodes whose last node makes a file. Developer.save appends
 * a fileSave node and a results node, so the run answers with the stored file's id. The bytes are
 * then fetched through the download endpoint and checked with the matching library (PDFBox, ZXing,
 * ImageIO, ZipInputStream, the SQLite driver), or fed back into the matching reading node through
 * read. The platform's tables are checked through JdbcTemplate.
 */
package net.evnerix.platform.dde;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.client.j2se.BufferedImageLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.imageio.ImageIO;

import net.evnerix.platform.WebSession;
import net.evnerix.platform.config.IdePlatformApplication;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * The API engine's file nodes on the started program: each result is saved to the file store by
 * fileSave and read back through the file download.
 */
@SpringBootTest(classes = IdePlatformApplication.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class DdeFileJobsTest {

    /**
     * Two rows, amy 3 and bob 5; as CSV they make "name,qty\r\namy,3\r\nbob,5\r\n", which is 24
     * bytes.
     */
    private static final String ROWS = """
        {"id":"rows","type":"define","callParams":{"jsonValue":[{"name":"amy","qty":3},{"name":"bob","qty":5}]}}""";

    /**
     * %s takes the id of the node whose output file is saved.
     */
    private static final String SAVE = """
        {"id":"save","type":"fileSave","callParams":{"file":{"__type__":"variable","value":"%s"}}}""";

    @LocalServerPort
    int port;

    @Autowired
    JdbcTemplate jdbcTemplate;

    private record Developer(WebSession web, String tenant, String app) {
        /** Runs a flow of nodes one after another from start and returns the answer. */
        JSONObject run(Object body, String... nodes) {
            String api = web.publishApi(tenant, app, "/file" + WebSession.unique(), "P", WebSession.chain(nodes));
            // A null body is sent as an empty JSON object; every call publishes a new API on a
            // unique path under /file.
            return web.call("POST", "/dde/run/" + api, body == null ? new JSONObject() : body);
        }

        /** Runs the nodes, saves the file that the last one made and returns the saved file's id. */
        String save(String... nodes) {
            // The id is parsed from the last node's JSON, so every caller must pass nodes with an
            // id; for two nodes the flow grows to four: both nodes, save on the second, then r.
            String last = JSON.parseObject(nodes[nodes.length - 1]).getString("id");
            // copyOf pads with two nulls, which the next two lines fill.
            String[] flow = Arrays.copyOf(nodes, nodes.length + 2);
            flow[nodes.length] = SAVE.formatted(last);
            flow[nodes.length + 1] = results(variable("save"));
            return run(null, flow).getJSONObject("data").getString("fileId");
        }

        byte[] download(String fileId) {
            // exchange gives the raw bytes, not parsed JSON, so binary files arrive intact.
            return web.exchange("GET", "/file/download/file/" + fileId, null).body();
        }
    }

    private Developer developer() throws Exception {
        WebSession web = new WebSession(port);
        web.signUp("f" + WebSession.unique(), "Secret#2026");
        String tenant = web.createTenant();
        String app = web.createApp(tenant, "files");
        return new Developer(web, tenant, app);
    }

    /**
     * Final node with id r; its data becomes the data field of the answer.
     */
    private static String results(String data) {
        return "{\"id\":\"r\",\"type\":\"results\",\"callParams\":{\"data\":" + data + "}}";
    }

    /**
     * Marks a value to be resolved at run time from a node's output, such as "rows" or
     * "l.fileName".
     */
    private static String variable(String name) {
        return "{\"__type__\":\"variable\",\"value\":\"" + name + "\"}";
    }

    /**
     * node("c", "csvWrite", "\"data\":...") gives {"id":"c","type":"csvWrite","callParams":{...}};
     * params must be JSON members without the surrounding braces.
     */
    private static String node(String id, String type, String params) {
        return "{\"id\":\"" + id + "\",\"type\":\"" + type + "\",\"callParams\":{" + params + "}}";
    }

    /**
     * The object form a node takes to point at a stored file by id.
     */
    private static String file(String fileId) {
        return "{\"fileId\":\"" + fileId + "\"}";
    }

    /** Reads the rows that a reading node makes from the saved file. */
    private static JSONArray read(Developer dev, String type, String fileId, String params) {
        // params is appended right after the file member, so it must begin with a comma or be
        // empty.
        return dev.run(null, node("i", type, "\"file\":" + file(fileId) + params), results(variable("i"))).getJSONArray("data");
    }

    /**
     * What the Excel and CSV readers return: qty comes back as the strings "3" and "5", while the
     * object reader keeps numbers.
     */
    private static final String READ_BACK = "[{\"name\":\"amy\",\"qty\":\"3\"},{\"name\":\"bob\",\"qty\":\"5\"}]";

    @Test
    void excelRowsAreWrittenToAWorkbookAndReadBack() throws Exception {
        Developer dev = developer();
        String excel = dev.save(ROWS, node("x", "excelOut", "\"data\":" + variable("rows") + ",\"fileName\":\"rows.xlsx\""));
        assertEquals(JSON.parseArray(READ_BACK), read(dev, "excelIn", excel, ",\"sheetIndex\":0"));
        // the saved file's record holds its size
        assertEquals(dev.download(excel).length, jdbcTemplate.queryForObject("select file_size from F_file_info where file_id = ?",
            Long.class, excel));
        // a workbook converts to PDF too
        String pdf = dev.save(node("p", "toPdf", "\"file\":" + file(excel)));
        try (PDDocument document = Loader.loadPDF(dev.download(pdf))) {
            assertTrue(new PDFTextStripper().getText(document).contains("amy"));
        }
    }

    @Test
    void csvAndObjectFilesRoundTrip() throws Exception {
        Developer dev = developer();
        String csv = dev.save(ROWS, node("c", "csvWrite", "\"data\":" + variable("rows") + ",\"fileName\":\"rows.csv\""));
        // The header comes from the row keys, and each line ends with CRLF.
        assertEquals("name,qty\r\namy,3\r\nbob,5\r\n", new String(dev.download(csv), StandardCharsets.UTF_8));
        assertEquals(JSON.parseArray(READ_BACK), read(dev, "csvRead", csv, ""));

        // No fileName is given here; reading it back keeps qty as the numbers 3 and 5.
        String object = dev.save(ROWS, node("o", "objWrite", "\"data\":" + variable("rows")));
        assertEquals(JSON.parseArray("[{\"name\":\"amy\",\"qty\":3},{\"name\":\"bob\",\"qty\":5}]"), read(dev, "objRead", object, ""));
    }

    @Test
    void filesAreZippedAndUnzipped() throws Exception {
        Developer dev = developer();
        String csv = dev.save(ROWS, node("c", "csvWrite", "\"data\":" + variable("rows") + ",\"fileName\":\"rows.csv\""));
        String object = dev.save(ROWS, node("o", "objWrite", "\"data\":" + variable("rows") + ",\"fileName\":\"rows.json\""));
        // Takes both stored files as an array; the entries come out in that order under their file
        // names.
        String zip = dev.save(node("z", "zip", "\"file\":[" + file(csv) + "," + file(object) + "],\"fileName\":\"both.zip\""));
        List<String> entries = new ArrayList<>();
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(dev.download(zip)))) {
            for (ZipEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry()) {
                entries.add(entry.getName());
            }
        }
        assertEquals(List.of("rows.csv", "rows.json"), entries);
        // The same node type with optType unzip lists the contents; rows.csv is 24 bytes:
        // "name,qty\r\n" 10, then "amy,3\r\n" 7 and "bob,5\r\n" 7.
        JSONArray unzipped = read(dev, "zip", zip, ",\"optType\":\"unzip\"");
        assertEquals(List.of("rows.csv", "rows.json"), unzipped.stream().map(f -> ((JSONObject) f).getString("fileName")).toList());
        assertEquals(24, unzipped.getJSONObject(0).getIntValue("fileSize"));
    }

    @Test
    void documentsPdfsAndImagesAreMadeAndMergedFromTheData() throws Exception {
        Developer dev = developer();
        // An in-memory Word file of one paragraph whose placeholders name fields of the request
        // body.
        ByteArrayOutputStream template = new ByteArrayOutputStream();
        try (XWPFDocument document = new XWPFDocument()) {
            document.createParagraph().createRun().setText("Dear ${__request_body.name}, you ordered ${__request_body.qty}.");
            document.write(template);
        }
        // The upload needs a library id, so one is created in the tenant for the caller.
        String library = dev.web().call("POST", "/file/info/library", JSONObject.of("libraryName", "docs", "libraryType", "I",
            "topUnit", dev.tenant(), "ownUser", dev.web().userCode())).getJSONObject("data").getString("libraryId");
        // Raw bytes are sent with the name, folder and library in the query string; the JSON
        // answer carries the new fileId.
        String templateId = JSON.parseObject(new String(dev.web().exchange("POST", "/file/upload/whole?name=letter.docx&folderPath=tpl&libraryId="
            + library, template.toByteArray(), "Content-Type", "application/octet-stream").body(), StandardCharsets.UTF_8)).getString("fileId");

        // run is used instead of save because the template needs a request body; the chain is
        // report, toPdf, markShade, fileSave on m, then r.
        JSONObject report = dev.run(JSONObject.of("name", "amy", "qty", 3), node("p", "report", "\"file\":" + file(templateId)
            + ",\"fileName\":\"letter.docx\""), node("pdf", "toPdf", "\"file\":" + variable("p")),
            node("m", "markShade", "\"file\":" + variable("pdf") + ",\"markText\":\"CONFIDENTIAL\""), SAVE.formatted("m"), results(variable("save")));
        String marked = report.getJSONObject("data").getString("fileId");
        try (PDDocument pdf = Loader.loadPDF(dev.download(marked))) {
            String text = new PDFTextStripper().getText(pdf);
            // Whitespace is stripped before looking for the mark text, since PDF text extraction
            // may break it up.
            assertTrue(text.contains("Dear amy, you ordered 3.") && text.replaceAll("\\s", "").contains("CONFIDENTIAL"), text);
        }
        // Merging the marked PDF with itself must give 2 pages, so the marked file has one page.
        String merged = dev.save(node("g", "fileMerge", "\"file\":[" + file(marked) + "," + file(marked) + "]"));
        try (PDDocument pdf = Loader.loadPDF(dev.download(merged))) {
            assertEquals(2, pdf.getNumberOfPages());
        }

        // Saved as an image and decoded with ZXing, which must give back the exact text.
        String qr = dev.save(node("q", "qrCode", "\"text\":\"hello-qr\",\"size\":200"));
        assertEquals("hello-qr", new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(
            new BufferedImageLuminanceSource(ImageIO.read(new ByteArrayInputStream(dev.download(qr))))))).getText());

        // The chart takes its labels from name and its values from qty; only the width of 320 is
        // checked.
        String chart = dev.save(ROWS, node("c", "chartImage", "\"data\":" + variable("rows")
            + ",\"labelField\":\"name\",\"valueField\":\"qty\",\"width\":320,\"height\":200"));
        assertEquals(320, ImageIO.read(new ByteArrayInputStream(dev.download(chart))).getWidth());
    }

    @Test
    void sqliteFileHoldsTheExportedRowsAndImportsThemBack() throws Exception {
        Developer dev = developer();
        // bob's qty becomes 2.5, so the column holds a non-integer and its stored type can be
        // checked.
        String db = dev.save(ROWS.replace("\"qty\":5", "\"qty\":2.5"),
            node("q", "sqliteOut", "\"data\":" + variable("rows") + ",\"tableName\":\"people\""));
        // Written to a temporary path because the SQLite JDBC URL opens a file.
        Path local = Files.createTempFile("people", ".db");
        Files.write(local, dev.download(db));
        try (Connection conn = DriverManager.getConnection("jdbc:sqlite:" + local);
             ResultSet rs = conn.createStatement().executeQuery("select name, qty, typeof(qty) from people order by name")) {
            // Ordered by name, amy comes first with qty 3.
            assertTrue(rs.next() && "amy".equals(rs.getString(1)) && rs.getInt(2) == 3);
            // The second row is bob, whose 2.5 must be stored as real rather than as text.
            assertTrue(rs.next() && "real".equals(rs.getString(3)), "numbers are stored as numbers");
        }
        assertEquals(JSON.parseArray("[{\"name\":\"amy\",\"qty\":3},{\"name\":\"bob\",\"qty\":2.5}]"),
            read(dev, "sqliteIn", db, ",\"tableName\":\"people\""));
    }

    @Test
    void storedFilesAreCheckedLoadedAuthorisedAndDeleted() throws Exception {
        Developer dev = developer();
        String csv = dev.save(ROWS, node("c", "csvWrite", "\"data\":" + variable("rows") + ",\"fileName\":\"rows.csv\""));
        // The 24-byte CSV passes with maxSize 100 and fails with maxSize 10.
        JSONObject passed = dev.run(null, node("k", "fileCheck", "\"file\":" + file(csv) + ",\"fileTypes\":[\"csv\"],\"maxSize\":100"),
            results(variable("k"))).getJSONObject("data");
        assertTrue(passed.getBooleanValue("pass"));
        JSONObject tooBig = dev.run(null, node("k", "fileCheck", "\"file\":" + file(csv) + ",\"fileTypes\":[\"csv\"],\"maxSize\":10"),
            results(variable("k"))).getJSONObject("data");
        assertFalse(tooBig.getBooleanValue("pass"));
        // fileLoad takes a list of ids, and l.fileName reads a field of its output.
        assertEquals("rows.csv", dev.run(null, node("l", "fileLoad", "\"fileId\":[\"" + csv + "\"]"), results(variable("l.fileName")))
            .getString("data"));

        WebSession other = new WebSession(port);
        other.signUp("g" + WebSession.unique(), "Secret#2026");
        String auth = node("a", "fileAuth", "\"fileId\":[\"" + csv + "\"],\"userCode\":[\"" + other.userCode() + "\"]");
        // The other user is not yet in the tenant, and the run answers code 614.
        assertEquals(614, dev.run(null, auth).getIntValue("code"));
        dev.web().call("POST", "/sys/org/inviteUser", JSONObject.of("topUnit", dev.tenant(), "userCode", other.userCode(), "unitCode", dev.tenant()));
        other.call("POST", "/sys/person/acceptTenant", JSONObject.of("topUnit", dev.tenant()));
        // After the invite is accepted the same grant succeeds, and exactly one auth row exists
        // for that file and user.
        assertEquals(0, dev.run(null, auth).getIntValue("code"));
        assertEquals(1, jdbcTemplate.queryForObject("select count(*) from F_file_download_auth where file_id = ? and user_code = ?",
            Integer.class, csv, other.userCode()));

        // After the delete, the file's info lookup answers 404.
        dev.run(null, node("d", "fileDelete", "\"fileId\":[\"" + csv + "\"]"));
        assertEquals(404, dev.web().get("/file/info/file/" + csv).getIntValue("code"));
    }

    @Test
    void ftpUploadAndDownloadRoundTrip() throws Exception {
        Developer dev = developer();
        // Service type FTP at localhost:2121, with the credentials the nodes use.
        String ftp = dev.web().call("POST", "/res/service", JSONObject.of("topUnit", dev.tenant(), "databaseName", "ftp", "serviceType", "FTP",
            "databaseUrl", "ftp://localhost:2121", "username", "evnerix", "password", "evnerix"))
            .getJSONObject("data").getString("serviceId");
        // A unique name, so runs sharing the FTP server cannot read each other's file.
        String name = "rows" + WebSession.unique() + ".csv";
        String csv = dev.save(ROWS, node("c", "csvWrite", "\"data\":" + variable("rows") + ",\"fileName\":\"" + name + "\""));
        assertEquals(0, dev.run(null, node("u", "ftpUpload", "\"ftpServerId\":\"" + ftp + "\",\"file\":" + file(csv)
           )).getIntValue("code"));
        // Downloading by the same name must give back the bytes that csvWrite produced.
        String back = dev.save(node("f", "ftpDownload", "\"ftpServerId\":\"" + ftp + "\",\"fileName\":\"" + name + "\""));
        assertEquals("name,qty\r\namy,3\r\nbob,5\r\n", new String(dev.download(back), StandardCharsets.UTF_8));
    }
}
