/*
 * Serves the HTTP endpoints under /app/version as a thin layer over ApplicationVersionManager:
 * creating, listing, syncing, pulling, importing, downloading, uploading and deleting application
 * versions. Every handler first resolves the session user. It then calls
 * ApplicationManager.checkApplicationDeveloper for the target application, and only after that
 * calls the manager. Handlers keyed by applicationId check that id directly. The two keyed only by
 * versionId load the version first to learn its application. Results are returned in ResponseData
 * or PageQueryResult.
 */
package net.evnerix.platform.application.controller;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;
import com.centit.support.common.ObjectException;
import com.centit.support.database.utils.PageDesc;
import com.centit.support.file.FileIOOpt;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;

import net.evnerix.platform.application.po.ApplicationVersion;
import net.evnerix.platform.application.service.ApplicationManager;
import net.evnerix.platform.application.service.ApplicationVersionManager;
import net.evnerix.platform.file.utils.SystemTempFileUtils;
import net.evnerix.platform.file.utils.UploadDownloadUtils;
import net.evnerix.platform.framework.common.I18nSupport;
import net.evnerix.platform.framework.common.PageQueryResult;
import net.evnerix.platform.framework.common.ResponseData;
import net.evnerix.platform.framework.controller.BaseController;
import net.evnerix.platform.framework.controller.WrapUpResponseBody;
import net.evnerix.platform.framework.session.SessionDataUtils;
import net.evnerix.platform.system.po.UserInfo;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;

@Tag(name = "应用版本管理", description = "维护应用的版本，和git关联")
@Controller
@RequestMapping("/app/version")
public class ApplicationVersionController extends BaseController {

    /**
     * Receives every version operation once the permission check has passed; beyond the two
     * managers, this controller keeps no state of its own.
     */
    @Autowired
    private ApplicationVersionManager applicationVersionManager;

    /**
     * Used here only for checkApplicationDeveloper, the gate each handler passes before any
     * version work.
     */
    @Autowired
    private ApplicationManager applicationManager;

    /**
     * Builds a version from the application's draft data. The applicationId from the path and the
     * session user's code replace whatever the JSON body carried, so the stored version points at
     * the application that was checked and names the caller as creator.
     */
    @Operation(summary = "从草稿创建版本", description = "将应用的所有开发数据导出为JSON文件并提交到Git本地仓库")
    @PostMapping("/draft/{applicationId}")
    @WrapUpResponseBody
    public ResponseData createVersionFromDraft(
            @Parameter(description = "应用ID", required = true) @PathVariable String applicationId,
            @Parameter(description = "版本信息") @RequestBody ApplicationVersion appVersion,
            HttpServletRequest request) throws Exception {
        UserInfo currentUser = SessionDataUtils.assertGetSessionUser(request);
        // Runs before the body is modified or the manager is called; if it throws, nothing below
        // runs.
        applicationManager.checkApplicationDeveloper(applicationId, currentUser.getUserCode());
        appVersion.setApplicationId(applicationId);
        appVersion.setCreator(currentUser.getUserCode());
        JSONObject result = applicationVersionManager.createVersionFromDraft(appVersion);
        return ResponseData.makeResponseData(result);
    }

    /**
     * Same flow as createVersionFromDraft, differing only in calling createVersionFromPublished,
     * so applicationId and creator are forced from the path and session here too.
     */
    @Operation(summary = "从运行环境创建版本", description = "将应用的所有运行数据导出为JSON文件并提交到Git本地仓库")
    @PostMapping("/published/{applicationId}")
    @WrapUpResponseBody
    public ResponseData createVersionFromPublished(
            @Parameter(description = "应用ID", required = true) @PathVariable String applicationId,
            @Parameter(description = "版本信息") @RequestBody ApplicationVersion appVersion,
            HttpServletRequest request) throws Exception {
        UserInfo currentUser = SessionDataUtils.assertGetSessionUser(request);
        applicationManager.checkApplicationDeveloper(applicationId, currentUser.getUserCode());
        appVersion.setApplicationId(applicationId);
        appVersion.setCreator(currentUser.getUserCode());
        JSONObject result = applicationVersionManager.createVersionFromPublished(appVersion);
        return ResponseData.makeResponseData(result);
    }

    /**
     * Pages one application's versions. pageDesc is bound from request parameters, passed to the
     * manager and then to PageQueryResult.createResult, so any paging data the manager writes into
     * it, such as a total row count, travels back with the list.
     */
    @Operation(summary = "获取应用版本列表", description = "分页查询指定应用的版本列表")
    @GetMapping("/list/{applicationId}")
    @WrapUpResponseBody
    public PageQueryResult<ApplicationVersion> listVersions(
            @Parameter(description = "应用ID", required = true) @PathVariable String applicationId,
            PageDesc pageDesc,
            HttpServletRequest request) {
        UserInfo currentUser = SessionDataUtils.assertGetSessionUser(request);
        applicationManager.checkApplicationDeveloper(applicationId, currentUser.getUserCode());
        // All request parameters are gathered as filters; the path applicationId is given to the
        // manager separately.
        Map<String, Object> filterParams = BaseController.collectRequestParameters(request);
        List<ApplicationVersion> versions = applicationVersionManager.listVersions(applicationId, pageDesc, filterParams);
        return PageQueryResult.createResult(versions, pageDesc);
    }

    /**
     * Takes no body: only the applicationId and the caller's user code reach gitSync, and the
     * manager's JSON result is returned as is.
     */
    @Operation(summary = "Git同步", description = "将本地Git仓库的更改推送到远程仓库")
    @PostMapping("/sync/{applicationId}")
    @WrapUpResponseBody
    public ResponseData gitSync(
            @Parameter(description = "应用ID", required = true) @PathVariable String applicationId,
            HttpServletRequest request) {
        UserInfo currentUser = SessionDataUtils.assertGetSessionUser(request);
        applicationManager.checkApplicationDeveloper(applicationId, currentUser.getUserCode());
        JSONObject result = applicationVersionManager.gitSync(applicationId, currentUser.getUserCode());
        return ResponseData.makeResponseData(result);
    }

    /**
     * Mirrors the create endpoints: the body supplies the rest of the version record, while
     * applicationId and creator are forced from the path and session before pullVersionFromGit
     * runs.
     */
    @Operation(summary = "从Git拉取版本", description = "从远程Git仓库拉取最新版本到本地并创建版本记录")
    @PostMapping("/pull/{applicationId}")
    @WrapUpResponseBody
    public ResponseData pullVersionFromGit(
            @Parameter(description = "应用ID", required = true) @PathVariable String applicationId,
            @Parameter(description = "版本信息") @RequestBody ApplicationVersion appVersion,
            HttpServletRequest request) {
        UserInfo currentUser = SessionDataUtils.assertGetSessionUser(request);
        applicationManager.checkApplicationDeveloper(applicationId, currentUser.getUserCode());
        appVersion.setApplicationId(applicationId);
        appVersion.setCreator(currentUser.getUserCode());
        JSONObject result = applicationVersionManager.pullVersionFromGit(appVersion);
        return ResponseData.makeResponseData(result);
    }

    /**
     * resourceMapping is optional, so a request without a body passes null to
     * importVersionToDraft; the response carries no data, only success.
     */
    @Operation(summary = "导入版本到开发环境", description = "从指定版本导入数据到开发环境（草稿）")
    @PostMapping("/import/draft/{applicationId}/{versionId}")
    @WrapUpResponseBody
    public ResponseData importVersionToDraft(
            @Parameter(description = "应用ID", required = true) @PathVariable String applicationId,
            @Parameter(description = "版本ID", required = true) @PathVariable String versionId,
            @Parameter(description = "资源映射关系") @RequestBody(required = false) JSONArray resourceMapping,
            HttpServletRequest request) {
        UserInfo currentUser = SessionDataUtils.assertGetSessionUser(request);
        applicationManager.checkApplicationDeveloper(applicationId, currentUser.getUserCode());
        applicationVersionManager.importVersionToDraft(applicationId, versionId, resourceMapping, currentUser.getUserCode());
        return ResponseData.makeSuccessResponse();
    }

    /**
     * Unlike the draft import, no mapping body is accepted; only the two ids and the user code are
     * passed on.
     */
    @Operation(summary = "导入版本到运行环境", description = "从指定版本导入数据到运行环境（发布）")
    @PostMapping("/import/published/{applicationId}/{versionId}")
    @WrapUpResponseBody
    public ResponseData importVersionToPublished(
            @Parameter(description = "应用ID", required = true) @PathVariable String applicationId,
            @Parameter(description = "版本ID", required = true) @PathVariable String versionId,
            HttpServletRequest request) {
        UserInfo currentUser = SessionDataUtils.assertGetSessionUser(request);
        applicationManager.checkApplicationDeveloper(applicationId, currentUser.getUserCode());
        applicationVersionManager.importVersionToPublished(applicationId, versionId, currentUser.getUserCode());
        return ResponseData.makeSuccessResponse();
    }

    /**
     * The path has only a version id, so the version record is loaded first and its own
     * applicationId is used for the developer check. The response carries the path string the
     * manager returns, not the file content.
     */
    @Operation(summary = "下载版本", description = "创建版本的备份文件并返回下载路径")
    @GetMapping("/download/{versionId}")
    @WrapUpResponseBody
    public ResponseData downloadVersion(
            @Parameter(description = "版本ID", required = true) @PathVariable String versionId,
            HttpServletRequest request) {
        UserInfo currentUser = SessionDataUtils.assertGetSessionUser(request);
        ApplicationVersion version = applicationVersionManager.getApplicationVersion(versionId);
        // An unknown id stops here with an ObjectException whose message comes from the key
        // error.604.version_not_found with versionId as argument, before any permission check or
        // manager call.
        if(version == null){
            throw new ObjectException(I18nSupport.getMessage("error.604.version_not_found", versionId));
        }
        applicationManager.checkApplicationDeveloper(version.getApplicationId(), currentUser.getUserCode());
        String filePath = applicationVersionManager.downloadVersion(version);
        return ResponseData.makeResponseData(filePath);
    }

    /**
     * versionLabel is a required request parameter; noteInfo may be absent, in which case null is
     * passed to uploadVersion.
     */
    @Operation(summary = "上传版本", description = "上传ZIP包并导入到本地Git仓库")
    @PostMapping("/upload/{applicationId}")
    @WrapUpResponseBody
    public ResponseData uploadVersion(
            @Parameter(description = "应用ID", required = true) @PathVariable String applicationId,
            @Parameter(description = "版本标签", required = true) @RequestParam String versionLabel,
            @Parameter(description = "备注信息") @RequestParam(required = false) String noteInfo,
            HttpServletRequest request) throws IOException, ServletException {
        UserInfo currentUser = SessionDataUtils.assertGetSessionUser(request);
        applicationManager.checkApplicationDeveloper(applicationId, currentUser.getUserCode());
        // The uploaded zip (a multipart file or the request body) is kept in a temporary file for the import.
        String zipFilePath = SystemTempFileUtils.getRandomTempFilePath() + ".zip";
        // getRight() takes the stream out of the returned pair, and try-with-resources closes it
        // once it has been copied, so uploadVersion works from the file path alone.
        try (InputStream zip = UploadDownloadUtils.fetchInputStreamFromRequest(request).getRight()) {
            FileIOOpt.writeInputStreamToFile(zip, zipFilePath);
        }
        // The manager receives the temporary zip path together with the label, note and user code.
        JSONObject result = applicationVersionManager.uploadVersion(applicationId, zipFilePath, versionLabel, noteInfo,
            currentUser.getUserCode());
        return ResponseData.makeResponseData(result);
    }

    /**
     * Follows the download pattern: look up by versionId, fail on null, check developer rights on
     * the version's own application, then delete. The version object itself, not just its id, goes
     * to deleteVersion along with the user code.
     */
    @Operation(summary = "删除版本", description = "删除版本记录和备份文件")
    @DeleteMapping("/{versionId}")
    @WrapUpResponseBody
    public ResponseData deleteVersion(
            @Parameter(description = "版本ID", required = true) @PathVariable String versionId,
            HttpServletRequest request) {
        UserInfo currentUser = SessionDataUtils.assertGetSessionUser(request);
        ApplicationVersion version = applicationVersionManager.getApplicationVersion(versionId);
        if (version == null) {
            throw new ObjectException(I18nSupport.getMessage("error.604.version_not_found", versionId));
        }
        applicationManager.checkApplicationDeveloper(version.getApplicationId(), currentUser.getUserCode());
        applicationVersionManager.deleteVersion(version, currentUser.getUserCode());
        return ResponseData.makeSuccessResponse();
    }
}
