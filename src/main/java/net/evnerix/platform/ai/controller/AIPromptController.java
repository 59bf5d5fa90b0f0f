/*
 * Serves classpath prompt (.md) and template (.json) resources as HTTP downloads, either one file
 * at a time or all of them packed into a single ZIP. The single-file endpoints build a classpath
 * path from a fixed base folder plus the path variable. They check it through requireResource and
 * stream it with UploadDownloadUtils.downloadFile. The /all endpoint scans every classpath root
 * with wildcard patterns and turns each readable file into a ResourceEntry whose name keeps the
 * path from the base folder on. It sorts the entries by that name, zips them in memory and then
 * streams the bytes. Missing resources surface as an ObjectException with code 404.
 */
package net.evnerix.platform.ai.controller;

import com.centit.support.algorithm.ZipCompressor;
import com.centit.support.common.ObjectException;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.evnerix.platform.framework.controller.BaseController;

import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;
import org.apache.commons.lang3.StringUtils;
import org.springframework.core.io.ClassPathResource;
import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;

/**
 * 资源文件下载。
 */
@Controller
@RequestMapping("/ai/download")
@Tag(name = "AI提示词下载服务")
public class AIPromptController extends BaseController {
    /**
     * The base folders also act as the marker that resolveEntryName searches for in a resource
     * URL, so they end with a slash and match the start of the two scan patterns below.
     */
    private static final String PROMPT_BASE = "prompt/";
    private static final String TEMPLATE_BASE = "template/";
    /**
     * classpath*: gathers matches from every jar and directory on the classpath, and ** descends
     * into subfolders; matches can include directory entries, which resolveEntries drops.
     */
    private static final String PROMPT_PATTERN = "classpath*:prompt/**/*";
    private static final String TEMPLATE_PATTERN = "classpath*:template/**/*";
    /**
     * File name offered to the client for the combined archive.
     */
    private static final String ALL_ZIP_NAME = "ai-prompts-templates.zip";

    /**
     * Held for the controller's lifetime and used only by resolveEntries.
     */
    private final PathMatchingResourcePatternResolver resourceResolver = new PathMatchingResourcePatternResolver();

    /**
     * 下载提示词文件。
     * <p>
     * 仅允许下载 prompt 目录下的文件，参数为相对路径。
     * </p>
     *
     * @param promptId 相对路径(不含扩展名),例如: funcDesc JSONTransformer ParamDriverSql roleFormula tableStruct
     * @param request HTTP请求
     * @param response HTTP响应
     * @throws IOException IO异常
     */
    @GetMapping("/prompt/{promptId}")
    @Operation(summary = "下载提示词文件", description = "按相对路径下载 prompt 目录下的文件")
    public void downloadPrompt(
        @Parameter(description = "promptId:[funcDesc,JSONTransformer,ParamDriverSql,roleFormula,tableStruct,...]", required = true)
        @PathVariable("promptId") String promptId,
        HttpServletRequest request,
        HttpServletResponse response) throws IOException {

        // The extension is appended here, so the client passes a bare name: promptId tableStruct
        // resolves to prompt/tableStruct.md and is offered as tableStruct.md.
        ClassPathResource resource = requireResource(PROMPT_BASE + promptId + ".md");
        String filename = promptId + ".md";

        // try-with-resources closes the classpath stream once downloadFile returns, whether or not
        // it threw.
        try (InputStream inputStream = resource.getInputStream()) {
            net.evnerix.platform.file.utils.UploadDownloadUtils.downloadFile(
                inputStream, filename, request, response);
        }
    }

    /**
     * 下载模板文件。
     * <p>
     * 仅允许下载 template 目录下的文件，参数为相对路径。
     * </p>
     *
     * @param templateId 相对路径(不含扩展名),例如: dictionary modules optFlowExample
     * @param request HTTP请求
     * @param response HTTP响应
     * @throws IOException IO异常
     */
    @GetMapping("/template/{templateId}")
    @Operation(summary = "下载模板文件", description = "按相对路径下载 template 目录下的文件")
    public void downloadTemplate(
        @Parameter(description = "template[dictionary,modules,optFlowExample,...]", required = true)
        @PathVariable("templateId") String templateId,
        HttpServletRequest request,
        HttpServletResponse response) throws IOException {

        // Same flow as downloadPrompt but under template/ with .json: dictionary becomes
        // template/dictionary.json.
        ClassPathResource resource = requireResource(TEMPLATE_BASE + templateId + ".json");
        String filename = templateId + ".json";

        try (InputStream inputStream = resource.getInputStream()) {
            net.evnerix.platform.file.utils.UploadDownloadUtils.downloadFile(
                inputStream, filename, request, response);
        }
    }

    /**
     * 下载模板文件。
     * <p>
     * 仅允许下载 template 目录下的文件，参数为相对路径。
     * </p>
     *
     * @param nodeId 相对路径(不含扩展名),例如: append map branch...
     * @param request HTTP请求
     * @param response HTTP响应
     * @throws IOException IO异常
     */
    @GetMapping("/nodeParams/{nodeId}")
    @Operation(summary = "下载模板文件", description = "按相对路径下载 template 目录下的文件")
    public void downloadNodeParams(
        @Parameter(description = "nodeId[append,map,branch,...]", required = true)
        @PathVariable("nodeId") String nodeId,
        HttpServletRequest request,
        HttpServletResponse response) throws IOException {

        // Node parameter files sit one level deeper in template/nodeCallParams/, but the download
        // name drops that folder, so nodeId map is offered as map.json.
        ClassPathResource resource = requireResource(TEMPLATE_BASE + "nodeCallParams/" + nodeId + ".json");
        String filename = nodeId + ".json";

        try (InputStream inputStream = resource.getInputStream()) {
            net.evnerix.platform.file.utils.UploadDownloadUtils.downloadFile(
                inputStream, filename, request, response);
        }
    }

    /**
     * 下载 prompt + template 全部文件（ZIP）。
     *
     * @param request HTTP请求
     * @param response HTTP响应
     * @throws IOException IO异常
     */
    @GetMapping("/all")
    @Operation(summary = "下载所有提示词与模板", description = "打包下载 prompt 和 template 目录下的全部文件")
    public void downloadAll(HttpServletRequest request, HttpServletResponse response) throws IOException {
        // Prompts are collected before templates, but the sort below decides the final order in
        // the archive.
        List<ResourceEntry> entries = new ArrayList<>();
        entries.addAll(resolveEntries(PROMPT_PATTERN, PROMPT_BASE));
        entries.addAll(resolveEntries(TEMPLATE_PATTERN, TEMPLATE_BASE));
        // An empty scan is reported as 404 instead of sending an empty archive.
        if (entries.isEmpty()) {
            throw new ObjectException(404, "资源文件不存在");
        }
        // Sorting by entry name gives the archive the same order no matter which order the
        // resolver found the resources in.
        entries.sort(Comparator.comparing(entry -> entry.entryName));
        // The whole archive is built in memory before downloadFile is called, so an error while
        // zipping is thrown before anything is handed to the response.
        byte[] zipBytes = buildZip(entries);
        try (InputStream inputStream = new ByteArrayInputStream(zipBytes)) {
            net.evnerix.platform.file.utils.UploadDownloadUtils.downloadFile(
                inputStream, ALL_ZIP_NAME, request, response);
        }
    }

    /**
     * Guard shared by the single-file endpoints: a missing or unreadable resource becomes an
     * ObjectException with code 404 here, not an IOException later when the stream is opened.
     */
    private ClassPathResource requireResource(String resourcePath) {
        ClassPathResource resource = new ClassPathResource(resourcePath);
        if (!resource.exists() || !resource.isReadable()) {
            throw new ObjectException(404, "找不到资源文件");
        }
        return resource;
    }

    /**
     * Turns the pattern's matches into archive entries, skipping resources that do not exist or
     * cannot be read and any whose derived name is blank or ends with a slash, which is how
     * directory entries show up.
     */
    private List<ResourceEntry> resolveEntries(String pattern, String baseDir) throws IOException {
        List<ResourceEntry> entries = new ArrayList<>();
        Resource[] resources = resourceResolver.getResources(pattern);
        for (Resource resource : resources) {
            if (!resource.exists() || !resource.isReadable()) {
                continue;
            }
            String entryName = resolveEntryName(resource, baseDir);
            if (StringUtils.isBlank(entryName) || entryName.endsWith("/")) {
                continue;
            }
            entries.add(new ResourceEntry(entryName, resource));
        }
        return entries;
    }

    /**
     * Derives the ZIP entry name from the resource URL: backslashes become slashes, then
     * everything from the last occurrence of baseDir onward is kept, so a URL ending in
     * app.jar!/prompt/sub/a.md gives prompt/sub/a.md.
     */
    private String resolveEntryName(Resource resource, String baseDir) throws IOException {
        String url = resource.getURL().toString().replace('\\', '/');
        int index = url.lastIndexOf(baseDir);
        if (index >= 0) {
            return url.substring(index);
        }
        // Fallback when baseDir is not in the URL: put the bare file name under baseDir, or return
        // null when there is no file name, which resolveEntries then skips.
        String filename = resource.getFilename();
        return filename == null ? null : baseDir + filename;
    }

    /**
     * Closing the archive stream at the end of the outer try finishes the ZIP, which is why the
     * bytes are read only after that block.
     */
    private byte[] buildZip(List<ResourceEntry> entries) throws IOException {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        try (ZipArchiveOutputStream out = ZipCompressor.convertToZipOutputStream(outputStream)) {
            for (ResourceEntry entry : entries) {
                // Each resource stream is closed right after its entry is written, so at most one
                // is open at a time.
                try (InputStream inputStream = entry.resource.getInputStream()) {
                    ZipCompressor.compressFile(inputStream, entry.entryName, out, "");
                }
            }
        }
        return outputStream.toByteArray();
    }

    /**
     * Pairs the archive path with the resource it is read from; the name is also the sort key in
     * downloadAll.
     */
    private static final class ResourceEntry {
        private final String entryName;
        private final Resource resource;

        private ResourceEntry(String entryName, Resource resource) {
            this.entryName = entryName;
            this.resource = resource;
        }
    }
}
