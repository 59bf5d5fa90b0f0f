/*
 * Checks file handling end to end over HTTP: chunked, MD5-only and whole uploads (raw and
 * multipart), then downloads, byte ranges, previews, browse paths, zips, folders, libraries and
 * their statistics. Each test signs up a fresh tenant owner with an own library through
 * ownLibrary, uploads random bytes and compares what comes back byte for byte. Raw replies from
 * exchange are parsed with json, and JdbcTemplate reads the stored reference count per MD5 to see
 * how shared content is counted. Users signed up outside the tenant are checked to get code 403.
 */
package net.evnerix.platform.file;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import net.evnerix.platform.WebSession;
import net.evnerix.platform.config.IdePlatformApplication;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.util.DigestUtils;

/**
 * Files: upload (resume, instant, whole), download and preview, zips, libraries, folders, file records and
 * statistics, on the started program.
 */
@SpringBootTest(classes = IdePlatformApplication.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class FileJobsTest {

    @LocalServerPort
    int port;

    @Autowired
    JdbcTemplate jdbcTemplate;

    /** A signed-in tenant owner with a library of their own; [topUnit, libraryId]. */
    private String[] ownLibrary(WebSession web) throws Exception {
        web.signUp("f" + WebSession.unique(), "Secret#2026");
        String topUnit = web.createTenant();
        String userCode = web.userCode();
        JSONObject library = web.call("POST", "/file/info/library",
            JSONObject.of("libraryName", "docs", "libraryType", "I", "topUnit", topUnit, "ownUser", userCode));
        return new String[]{topUnit, library.getJSONObject("data").getString("libraryId")};
    }

    /**
     * exchange returns the body as bytes, so this reads it as UTF-8 text and parses it as JSON.
     */
    private static JSONObject json(HttpResponse<byte[]> response) {
        return JSON.parseObject(new String(response.body(), StandardCharsets.UTF_8));
    }

    /**
     * Random content gives each upload an MD5 that is new to the store, so its reference count
     * starts from this test alone.
     */
    private static byte[] randomBytes(int size) {
        byte[] bytes = new byte[size];
        new Random().nextBytes(bytes);
        return bytes;
    }

    /**
     * Raw upload: the name and the caller's query, which places the file, go in the URL, and the
     * body is the bytes sent as octet-stream.
     */
    private JSONObject uploadWhole(WebSession web, String query, String name, byte[] content) {
        return json(web.exchange("POST", "/file/upload/whole?name=" + name + "&" + query, content,
            "Content-Type", "application/octet-stream"));
    }

    /**
     * Collects entry names in the order they appear in the zip, reading only entry headers.
     */
    private static List<String> zipEntries(byte[] zip) throws Exception {
        List<String> names = new ArrayList<>();
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
            for (ZipEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry()) {
                names.add(entry.getName());
            }
        }
        return names;
    }

    @Test
    void uploadResumesChunksPassesKnownContentAndTakesMultipart() throws Exception {
        WebSession web = new WebSession(port);
        String libraryId = ownLibrary(web)[1];
        byte[] content = randomBytes(100_000);
        String md5 = DigestUtils.md5DigestAsHex(content);
        // Sent with each chunk: MD5 and total size name the upload, while name, library and folder
        // place the file.
        String query = "fileMd5=" + md5 + "&size=100000&name=big.bin&libraryId=" + libraryId + "&folderPath=inbox";

        // The first chunk covers bytes 0 to 59999 of 100000; the server answers continue, and the
        // range query then reports 60000 as the next start.
        JSONObject first = json(web.exchange("POST", "/file/upload/range?" + query, Arrays.copyOf(content, 60_000),
            "Content-Type", "application/octet-stream", "Content-Range", "bytes 0-59999/100000"));
        assertEquals("continue", first.getString("signal"));
        assertEquals(60_000, web.get("/file/upload/range?fileMd5=" + md5 + "&size=100000")
            .getJSONObject("data").getLongValue("start"));
        // a chunk that would leave a gap is refused
        assertEquals(611, json(web.exchange("POST", "/file/upload/range?" + query, new byte[10],
            "Content-Type", "application/octet-stream", "Content-Range", "bytes 70000-70009/100000")).getIntValue("code"));
        // The second chunk, 60000 to 99999, ends at size minus one, so the upload completes with a
        // fileId; exists by MD5 then holds and the download matches the content.
        JSONObject done = json(web.exchange("POST", "/file/upload/range?" + query,
            Arrays.copyOfRange(content, 60_000, 100_000),
            "Content-Type", "application/octet-stream", "Content-Range", "bytes 60000-99999/100000"));
        assertEquals("complete", done.getString("signal"), done.toJSONString());
        assertTrue(web.get("/file/upload/exists?fileMd5=" + md5).getBooleanValue("data"));
        assertArrayEquals(content, web.exchange("GET", "/file/download/file/" + done.getString("fileId"), null).body());

        // secondpass with the same MD5 stores a second file record without sending a body, which
        // brings the shared store's reference count to two.
        JSONObject instant = json(web.exchange("POST", "/file/upload/secondpass?" + query.replace("big.bin", "copy.bin"), null));
        assertEquals("complete", instant.getString("signal"));
        assertEquals(2, jdbcTemplate.queryForObject(
            "select file_reference_count from F_file_store_info where file_md5 = ?", Integer.class, md5));
        // The MD5 of fresh bytes is not stored, so secondpass answers code 404.
        assertEquals(404, json(web.exchange("POST", "/file/upload/secondpass?fileMd5=" + DigestUtils.md5DigestAsHex(
            randomBytes(8)) + "&libraryId=" + libraryId + "&folderPath=inbox", null)).getIntValue("code"));

        // Builds a multipart body by hand: the info part carries JSON with library, folder and
        // description, the file part carries the text, and a unique boundary closes it.
        String boundary = "b" + WebSession.unique();
        ByteArrayOutputStream form = new ByteArrayOutputStream();
        form.writeBytes(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"info\"; filename=\"fileInfo\"\r\n"
            + "Content-Type: application/json\r\n\r\n" + JSONObject.of("libraryId", libraryId, "folderPath", "inbox/notes",
            "fileDesc", "notes").toJSONString() + "\r\n--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; "
            + "filename=\"note.txt\"\r\nContent-Type: text/plain\r\n\r\nplain note\r\n--" + boundary + "--\r\n")
            .getBytes(StandardCharsets.UTF_8));
        JSONObject multipart = json(web.exchange("POST", "/file/upload/whole", form.toByteArray(),
            "Content-Type", "multipart/form-data; boundary=" + boundary));
        // The file name comes from the file part and the description from the info part; folder
        // inbox/notes then holds just this one file.
        assertEquals("note.txt", multipart.getString("fileName"), multipart.toJSONString());
        JSONObject record = web.get("/file/info/file/" + multipart.getString("fileId")).getJSONObject("data");
        assertEquals("notes", record.getString("fileDesc"));
        assertEquals(1, web.get("/file/info/folder/" + record.getString("folderId") + "/files").getJSONArray("data").size());
    }

    @Test
    void downloadsRangesPreviewsBrowsesAndZips() throws Exception {
        WebSession web = new WebSession(port);
        String libraryId = ownLibrary(web)[1];
        byte[] content = randomBytes(5000);
        String query = "libraryId=" + libraryId + "&folderPath=reports";
        // Three uploads to folder reports: random binary, plain text, and an SVG.
        String binId = uploadWhole(web, query, "data.bin", content).getString("fileId");
        String textId = uploadWhole(web, query, "hello.txt", "hello world".getBytes(StandardCharsets.UTF_8)).getString("fileId");

        // The SVG has a script element and an onclick attribute; the downloaded copy keeps rect
        // but contains neither.
        String svgId = uploadWhole(web, query, "pic.svg", ("<svg xmlns=\"http://www.w3.org/2000/svg\"><script>alert(1)</script>"
            + "<rect onclick=\"steal()\" width=\"5\"/></svg>").getBytes(StandardCharsets.UTF_8)).getString("fileId");
        String svg = new String(web.exchange("GET", "/file/download/file/" + svgId, null).body(), StandardCharsets.UTF_8);
        assertTrue(svg.contains("<rect") && !svg.contains("script") && !svg.contains("onclick"), svg);

        // The open range from 4000 on a 5000-byte file comes back as status 206 with bytes 4000 to
        // 4999, the last 1000.
        HttpResponse<byte[]> part = web.exchange("GET", "/file/download/file/" + binId, null, "Range", "bytes=4000-");
        assertEquals(206, part.statusCode());
        assertEquals("bytes 4000-4999/5000", part.headers().firstValue("Content-Range").orElse(""));
        assertArrayEquals(Arrays.copyOfRange(content, 4000, 5000), part.body());

        // Preview sends the file with an inline disposition.
        HttpResponse<byte[]> preview = web.exchange("GET", "/file/download/preview/" + textId, null);
        assertTrue(preview.headers().firstValue("Content-Disposition").orElse("").startsWith("inline"));
        assertEquals("hello world", new String(preview.body(), StandardCharsets.UTF_8));
        String folderId = web.get("/file/info/file/" + textId).getJSONObject("data").getString("folderId");
        // The same text is read by folder id and file name, then by library id and folder path.
        assertEquals("hello world", new String(web.exchange("GET", "/file/download/preview/" + folderId + "/hello.txt",
            null).body(), StandardCharsets.UTF_8));
        assertEquals("hello world", new String(web.exchange("GET", "/file/browse/" + libraryId + "/reports/hello.txt",
            null).body(), StandardCharsets.UTF_8));
        // hello.txt has been read three times so far, by preview id, by folder and by browse path,
        // so downloadTimes is 3.
        assertEquals(3, web.get("/file/info/file/" + textId).getJSONObject("data").getIntValue("downloadTimes"));

        // Batch zip of both files; entry names are sorted in reverse so the check does not rest on
        // entry order.
        assertEquals(List.of("hello.txt", "data.bin"), zipEntries(web.exchange("GET",
            "/file/download/batch?fileName=two.zip&fileIds=" + binId + "&fileIds=" + textId, null).body()).stream()
            .sorted((a, b) -> b.compareTo(a)).toList());
        // Creates folder sub under reports, finds its id and moves hello.txt into it; the folder
        // zip then holds data.bin at its top and hello.txt under sub/.
        web.call("POST", "/file/info/folder", JSONObject.of("parentFolder", folderId, "folderName", "sub"));
        String subId = web.get("/file/info/folder/" + folderId + "/sub").getJSONArray("data").getJSONObject(0).getString("folderId");
        web.call("PUT", "/file/info/file", JSONObject.of("fileId", textId, "folderId", subId));
        List<String> folderZip = zipEntries(web.exchange("GET", "/file/download/folder/" + folderId, null).body());
        assertTrue(folderZip.containsAll(List.of("data.bin", "sub/hello.txt")), folderZip.toString());

        // The outsider has no tenant: download, folder listing and upload into the library all
        // answer code 403.
        WebSession outsider = new WebSession(port);
        outsider.signUp("o" + WebSession.unique(), "Secret#2026");
        assertEquals(403, json(outsider.exchange("GET", "/file/download/file/" + binId, null)).getIntValue("code"));
        assertEquals(403, outsider.get("/file/info/folder/" + folderId + "/files").getIntValue("code"));
        assertEquals(403, json(outsider.exchange("POST", "/file/upload/whole?name=x.txt&" + query, new byte[]{1},
            "Content-Type", "application/octet-stream")).getIntValue("code"));
    }

    @Test
    void librariesFoldersRecordsAndStatistics() throws Exception {
        WebSession web = new WebSession(port);
        String[] library = ownLibrary(web);
        String topUnit = library[0];
        String libraryId = library[1];
        // Renames the library; the tenant's library list then shows the new name.
        assertEquals(0, web.call("PUT", "/file/info/library", JSONObject.of("libraryId", libraryId, "libraryName", "papers"))
            .getIntValue("code"));
        assertEquals("papers", web.get("/file/info/library?topUnit=" + topUnit).getJSONArray("data").getJSONObject(0)
            .getString("libraryName"));

        byte[] content = randomBytes(3000);
        String md5 = DigestUtils.md5DigestAsHex(content);
        // The same 3000 bytes go to folders a and a/b; the stats for a count both, so files in
        // sub-folders are included: 2 files and 6000 bytes, the same total as the library's.
        String first = uploadWhole(web, "libraryId=" + libraryId + "&folderPath=a", "one.bin", content).getString("fileId");
        uploadWhole(web, "libraryId=" + libraryId + "&folderPath=a/b", "two.bin", content);
        String folderA = web.get("/file/info/file/" + first).getJSONObject("data").getString("folderId");
        JSONObject folderStat = web.get("/file/info/stat/folder/" + folderA).getJSONObject("data");
        assertEquals(2, folderStat.getIntValue("fileCount"));
        assertEquals(6000, folderStat.getLongValue("totalSize"));
        assertEquals(6000, web.get("/file/info/stat/library/" + libraryId).getJSONObject("data").getLongValue("totalSize"));

        assertEquals(0, web.call("PUT", "/file/info/file", JSONObject.of("fileId", first, "fileDesc", "the first"))
            .getIntValue("code"));
        assertEquals("the first", web.get("/file/info/file/" + first).getJSONObject("data").getString("fileDesc"));
        // Deleting one record drops the shared store's reference count from 2 to 1.
        assertEquals(0, web.call("DELETE", "/file/info/file/" + first, null).getIntValue("code"));
        assertEquals(1, jdbcTemplate.queryForObject(
            "select file_reference_count from F_file_store_info where file_md5 = ?", Integer.class, md5));

        // Deleting folder a takes a/b with it: the library has no files left, and exists by MD5
        // turns false.
        assertEquals(0, web.call("DELETE", "/file/info/folder/" + folderA, null).getIntValue("code"));
        assertEquals(0, web.get("/file/info/stat/library/" + libraryId).getJSONObject("data").getIntValue("fileCount"));
        assertFalse(web.get("/file/upload/exists?fileMd5=" + md5).getBooleanValue("data"));
        // With no files left the library is deleted, and the tenant's library list is empty.
        assertEquals(0, web.call("DELETE", "/file/info/library/" + libraryId, null).getIntValue("code"));
        assertTrue(web.get("/file/info/library?topUnit=" + topUnit).getJSONArray("data").isEmpty());
    }
}
