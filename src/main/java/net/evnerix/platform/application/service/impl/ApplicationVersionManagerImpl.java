package net.evnerix.platform.application.service.impl;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;
import com.alibaba.fastjson2.JSONWriter;
import com.centit.support.algorithm.DatetimeOpt;
import com.centit.support.algorithm.StringBaseOpt;
import com.centit.support.algorithm.UuidOpt;
import com.centit.support.algorithm.ZipCompressor;
import com.centit.support.common.LeftRightPair;
import com.centit.support.common.ObjectException;
import com.centit.support.database.utils.PageDesc;
import com.centit.support.file.FileSystemOpt;
import com.centit.support.json.JsonExcludeFieldsFilters;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipFile;

import net.evnerix.platform.application.dao.ApplicationInfoDao;
import net.evnerix.platform.application.dao.ApplicationVersionDao;
import net.evnerix.platform.application.dao.ModuleInfoDao;
import net.evnerix.platform.application.po.ApplicationInfo;
import net.evnerix.platform.application.po.ApplicationVersion;
import net.evnerix.platform.application.po.ModuleInfo;
import net.evnerix.platform.application.service.ApplicationVersionManager;
import net.evnerix.platform.config.ApplicationProperties;
import net.evnerix.platform.dde.dao.OptApiDraftDao;
import net.evnerix.platform.dde.po.OptApiDraft;
import net.evnerix.platform.file.dao.FileFolderInfoDao;
import net.evnerix.platform.file.dao.FileInfoDao;
import net.evnerix.platform.file.po.FileFolderInfo;
import net.evnerix.platform.file.po.FileInfo;
import net.evnerix.platform.file.service.FileInfoOpt;
import net.evnerix.platform.file.utils.SystemTempFileUtils;
import net.evnerix.platform.framework.common.I18nSupport;
import net.evnerix.platform.framework.common.ResponseData;
import net.evnerix.platform.framework.dictionary.CodeRepositoryUtil;
import net.evnerix.platform.page.dao.PageDraftDao;
import net.evnerix.platform.page.po.PageDraft;
import net.evnerix.platform.page.service.PageDefineManager;
import net.evnerix.platform.resource.po.TableStruct;
import net.evnerix.platform.resource.service.TableStructManager;
import net.evnerix.platform.workflow.dao.FlowInfoDao;
import net.evnerix.platform.workflow.po.FlowInfo;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * 应用版本管理服务实现类
 */
@Service
@Transactional
public class ApplicationVersionManagerImpl implements ApplicationVersionManager {

    private static final Logger log = LoggerFactory.getLogger(ApplicationVersionManagerImpl.class);
    /**
     * This matches exactly 22 characters drawn from letters, digits, underscore and hyphen.
     */
    private static final Pattern UUID_PATTERN = Pattern.compile("^[A-Za-z0-9_-]{22}$");
    @Autowired
    private ApplicationVersionDao applicationVersionDao;
    /**
     * Does the export and import of each kind of data; the import calls used here return maps from
     * the IDs found in the files to the IDs given in the target application, and those maps drive
     * every later rewrite.
     */
    @Autowired
    private ExchangeManagerImpl exchangeManager;
    /**
     * Works on the application's local Git repository: creates commits from file lists, checks out
     * commits, pushes, pulls, lists recent commits and builds the working-copy path used by
     * imports.
     */
    @Autowired
    private GitRepoManagerImpl gitRepoManager;
    @Autowired
    private ApplicationInfoDao applicationInfoDao;
    @Autowired
    private ModuleInfoDao moduleInfoDao;
    @Autowired
    private TableStructManager tableStructManager;
    /**
     * Supplies repoDir, under which downloadVersion writes its zips into a backup folder and finds
     * each application's working copy as repoDir/applicationId.
     */
    @Autowired
    private ApplicationProperties applicationProperties;
    @Autowired
    private FileInfoDao fileInfoDao;
    @Autowired
    private FileFolderInfoDao fileFolderInfoDao;
    /**
     * Reads stored file content by top unit and file ID while exporting, and stores new content,
     * both the backup zip and imported files, returning the stored file's ID.
     */
    @Autowired
    private FileInfoOpt fileInfoOpt;
    @Autowired
    private PageDefineManager pageDefineManager;
    @Autowired
    private PageDraftDao pageDraftDao;
    @Autowired
    private OptApiDraftDao optApiDraftDao;
    @Autowired
    private FlowInfoDao flowInfoDao;

    /**
     * 将 JSON 对象保存到本地文件
     */
    private void saveJsonToFile(Object json, String filePath) throws IOException {
        // A null value writes no file.
        if (json == null) {
            return;
        }
        // Objects are written as indented JSON; the import side reads them back with
        // JSON.parseObject or JSON.parseArray, which accept this layout.
        saveStringToFile(JSON.toJSONString(json, JSONWriter.Feature.PrettyFormat), filePath);
    }

    /**
     * 将字符串内容保存到本地文件
     */
    private void saveStringToFile(String str, String filePath) throws IOException {
        // A blank string writes no file, so requirement.md is absent for a module with no
        // description. The file's folder is made when it is missing.
        if (StringUtils.isBlank(str)) {
            return;
        }
        Path path = Path.of(filePath);
        // createDirectories succeeds when the folder already exists, so many files can be written
        // into one folder one after another; every caller passes a path inside the temporary
        // folder, so getParent has a value.
        Files.createDirectories(path.getParent());
        Files.writeString(path, str, StandardCharsets.UTF_8);
    }

    @Override
    public JSONObject createVersionFromDraft(ApplicationVersion appVersion) throws Exception {
        // Draft data is exported: pages, APIs and flows come from their draft tables, and the row
        // gets versionType "D".
        return createApplicationVersion(appVersion, false);
    }

    @Override
    public JSONObject createVersionFromPublished(ApplicationVersion appVersion) throws Exception {
        // Published data is exported: pages from page definitions, APIs from published API info
        // and flows from their latest version, and the row gets versionType "P".
        return createApplicationVersion(appVersion, true);
    }

    /**
     * 创建应用版本
     *
     * @param appVersion  版本信息（应用ID、版本号、版本说明、创建人）
     * @param isPublished 是否导出已发布的数据（否则导出草稿）
     * @return 创建结果
     */
    private JSONObject createApplicationVersion(ApplicationVersion appVersion, boolean isPublished) throws Exception {
        String appId = appVersion.getApplicationId();
        String versionLabel = appVersion.getVersionLabel();
        String noteInfo = appVersion.getNoteInfo();
        String optUser = appVersion.getCreator();
        // Left holds the ApplicationInfo and right its modules; a null left means no such
        // application and stops here before any temporary folder is made or any file written.
        LeftRightPair<ApplicationInfo, List<ModuleInfo>> appData = exchangeManager.exportApplicationInfo(appId);
        ApplicationInfo applicationInfo = appData.getLeft();
        if (applicationInfo == null) {
            throw new ObjectException(I18nSupport.getMessage("error.604.application_not_found") + ": " + appId);
        }
        // This is created before the try. If it throws, neither the backup nor the version save in
        // finally runs.
        String repPath = buildTempRepoPath(applicationInfo);
        // Set only after the commit succeeded and the result is built; the finally block reads it
        // to decide whether the version row is saved.
        boolean committed = false;

        try {
            saveJsonToFile(appData.getLeft(), repPath + File.separator + "application.json");
            // The import side reads the "services" array of this object in buildServiceIdMap to
            // warn about services the caller gave no new ID for.
            JSONObject resourceData = exchangeManager.exportDataService(appId);
            saveJsonToFile(resourceData, repPath + File.separator + "services.json");
            // 直接保存字典到顶层 dictionaries 目录
            JSONArray dictionaries = exchangeManager.exportDataDictionary(appId);
            if (dictionaries != null) {
                for (Object obj : dictionaries) {
                    if (obj instanceof JSONObject dictJson) {
                        // Each dictionary goes to dictionaries/<catalogCode>.json;
                        // importDictionaries reads every .json file in that folder and does not
                        // use the file name, so only the content matters on import.
                        String catalogCode = dictJson.getString("catalogCode");
                        String filePath = repPath + File.separator + "dictionaries"
                                + File.separator + catalogCode + ".json";
                        saveJsonToFile(dictJson, filePath);
                    }
                }
            }
            // 导出数据校验规则
            JSONArray checkRules = exchangeManager.exportDataCheckRules(applicationInfo.getTopUnit());
            saveJsonToFile(checkRules, repPath + File.separator + "checkRules.json");
            // 导出权限表达式
            JSONArray roleFormulas = exchangeManager.exportRoleFormulas(applicationInfo.getTopUnit());
            saveJsonToFile(roleFormulas, repPath + File.separator + "roleFormulas.json");
            // 导出模块列表
            List<ModuleInfo> modules = appData.getRight();
            // requirementDesc and tableDesignJson are left out here because exportModuleData
            // writes them to requirement.md and tableDesign.json in each module folder.
            saveStringToFile(JSON.toJSONString(modules, JsonExcludeFieldsFilters.create(
                    ModuleInfo.class, new String[]{"requirementDesc", "tableDesignJson"}),
                    JSONWriter.Feature.PrettyFormat), repPath + File.separator + "modules.json");
            // Table IDs are collected from every module in turn; a table used by two modules
            // appears twice in the list handed to exportMetaData.
            List<String> tableIds = new ArrayList<>();
            for (ModuleInfo module : modules) {
                // Writes modules/<moduleId>/ with requirement.md, tableDesign.json,
                // flowContext.json and the pages, apis and flows folders, choosing draft or
                // published sources by isPublished.
                exportModuleData(repPath, module, isPublished);
                // 需要获取该模块里 用到的所有表
                List<String> moduleTableIds = module.extraReferenceTables("TV");
                if (moduleTableIds != null) {
                    tableIds.addAll(moduleTableIds);
                }
            }
            // Each table's metadata is written to tableStructs/<tableId>.json, the folder
            // importAndPublishTableStructs reads back, where the file's own tableId and serviceId
            // fields are used rather than its name.
            JSONArray metadataArray = exchangeManager.exportMetaData(tableIds);
            for (Object obj : metadataArray) {
                if (obj instanceof JSONObject metaDataJson) {
                    String tableId = metaDataJson.getString("tableId");
                    String filePath = repPath + File.separator + "tableStructs"
                            + File.separator + tableId + ".json";
                    saveJsonToFile(metaDataJson, filePath);
                }
            }
            // Folder and file lists go under files/; importFileFolders and importFiles read them
            // from the same two paths.
            JSONArray fileFolders = exchangeManager.exportFileFolders(appId);
            saveJsonToFile(fileFolders, repPath + File.separator + "files" + File.separator + "fileFolders.json");
            JSONArray fileList = exchangeManager.exportFileList(appId);
            saveJsonToFile(fileList, repPath + File.separator + "files" + File.separator + "fileList.json");
            // 遍历 fileList，复制到 files/folder/ 目录
            for (Object obj : fileList) {
                if (obj instanceof JSONObject fileDataJson) {
                    String targetDir = repPath + File.separator + "files" + File.separator + "folder";
                    FileSystemOpt.createDirect(targetDir);
                    // 复制文件到目标目录
                    String fileId = fileDataJson.getString("fileId");
                    String fileMd5 = fileDataJson.getString("fileMd5");
                    // Content is stored under its MD5, so files with equal content share one .dat.
                    // importFiles finds the content by this same name.
                    String targetFilePath = targetDir + File.separator + fileMd5 + ".dat";
                    // The stream from storage is closed by try-with-resources after the copy.
                    // REPLACE_EXISTING lets a second file with the same MD5, and so the same
                    // content, overwrite the first copy without error.
                    try (InputStream file = fileInfoOpt.loadFileStream(applicationInfo.getTopUnit(), fileId)) {
                        // 复制文件
                        Files.copy(file, Path.of(targetFilePath), StandardCopyOption.REPLACE_EXISTING);
                        log.debug("复制文件: {} -> {}", fileId, targetFilePath);
                    } catch (IOException e) {
                        // A copy failure is only logged. The version is still created, and
                        // importing it later finds no content for that file.
                        log.warn("复制文件失败: {} -> {}", fileId, targetFilePath, e);
                    }
                }
            }

            // 2. 收集所有文件路径
            List<String> filePaths = new ArrayList<>();
            // The walk lists absolute paths of every regular file now in the temporary folder,
            // which is what createCommit receives.
            Path repoPathObj = Path.of(repPath);
            // Only regular files are committed; empty directories are not passed to createCommit.
            if (Files.exists(repoPathObj)) {
                try (Stream<Path> paths = Files.walk(repoPathObj)) {
                    paths.filter(Files::isRegularFile)
                            .forEach(path -> filePaths.add(path.toString()));
                } catch (IOException e) {
                    log.error("读取目录文件失败: {}", repPath, e);
                    // This ObjectException is caught by the outer catch below and wrapped once
                    // more with the create_version_failed message.
                    throw new ObjectException(I18nSupport.getMessage("error.500.read_dir_failed", e.getMessage()), e);
                }
            }

            // 3. 创建 Git 提交
            String commitMessage = buildCommitMessage(versionLabel, noteInfo);
            // The commit message is built from the label and note; commitResult must carry
            // "commitId", which becomes the version's gitCommitId and is returned with the whole
            // commitResult.
            JSONObject commitResult = gitRepoManager.createCommit(applicationInfo, filePaths, commitMessage);

            // 4. 记录版本信息
            appVersion.setGitCommitId(commitResult.getString("commitId"));
            appVersion.setCreator(optUser);
            // sourceType "L" is set here and by uploadVersion, while pullVersionFromGit sets "G";
            // versionType is "P" for a published export and "D" for a draft export.
            appVersion.setSourceType("L");
            appVersion.setVersionType(isPublished ? "P" : "D");
            // A caller-supplied createTime is kept; only a missing one is filled in.
            if (appVersion.getCreateTime() == null) {
                appVersion.setCreateTime(DatetimeOpt.currentUtilDate());
            }
            // Every new version starts as "N"; gitSync later marks it "Y" and stamps mergeTime
            // after a push.
            appVersion.setMergeStatus("N");

            // the row is saved in the finally below; its id is given here so that the answer names it
            if (appVersion.getAppVersionId() == null) {
                appVersion.setAppVersionId(UuidOpt.getUuidAsString22());
            }
            JSONObject result = new JSONObject();
            result.put("success", true);
            result.put("appVersionId", appVersion.getAppVersionId());
            result.put("versionLabel", versionLabel);
            result.put("gitCommitId", appVersion.getGitCommitId());
            result.put("commitResult", commitResult);

            log.info("从开发环境创建版本成功 - appId: {}, versionLabel: {}, commitId: {}",
                    appId, versionLabel, appVersion.getGitCommitId());
            // The flag is set just before return, and the finally block still runs after this
            // line, so the row is saved after the result object is already built.
            committed = true;
            return result;
        } catch (Exception e) {
            // Every failure in the try, including a failed directory walk or commit, ends here and
            // is rethrown wrapped, after which finally still zips the folder but saves no row.
            log.error("从开发环境创建版本失败 - appId: {}, versionLabel: {}", appId, versionLabel, e);
            throw new ObjectException(I18nSupport.getMessage("error.500.create_version_failed", e.getMessage()), e);
        } finally {
            // 压缩备份并清理临时目录
            try {
                // The backup runs before the save below so that backupFilePath already holds the
                // archive's path when the row is written. Any failure in this block is only
                // logged, so it never replaces the exception thrown from the try.
                Path repoPathObj = Path.of(repPath);
                // The folder exists whenever buildTempRepoPath succeeded; the check only guards
                // against it having been removed.
                if (Files.exists(repoPathObj)) {
                    // The archive sits beside the folder: a folder at <temp>/ver_app1_123456 gives
                    // <temp>/ver_app1_123456.zip.
                    String compressedPath = repoPathObj.toString() + ".zip";
                    ZipCompressor.compress(compressedPath, repPath);
                    // The backup is stored as a FileInfo whose file name is the full local zip
                    // path, with library and folder both "backup" and owner "system".
                    FileInfo fileInfo = new FileInfo();
                    fileInfo.setFileName(compressedPath);
                    fileInfo.setFileType("zip");
                    fileInfo.setLibraryId("backup");
                    fileInfo.setFolderId(fileInfo.getLibraryId());
                    fileInfo.setFileOwner("system");
                    try (InputStream in = Files.newInputStream(Paths.get(compressedPath))) {
                        // backupFilePath is set only after saveFile returns; a failure in
                        // compression or storage leaves it unset, and a committed row is then
                        // saved without a backup path.
                        fileInfoOpt.saveFile(fileInfo, in);
                        // read back as a path by the download and the delete
                        appVersion.setBackupFilePath(compressedPath);
                    }
                    // The temporary directory is removed only after its archive has been stored.
                    // The .zip written beside it, at ver_<appId>_<millis>.zip, is left on disk.
                    FileSystemOpt.deleteDirect(repPath);
                    log.debug("已删除临时目录: {}", repPath);
                }
            } catch (Exception e) {
                log.warn("删除临时目录失败: {}", repPath, e);
            }
            // The version row is written only after a successful commit; when export or commit
            // threw, no row is saved.
            if (committed) {
                // The save runs inside finally, after the return value was built; an exception
                // from it leaves finally and replaces the normal return.
                applicationVersionDao.saveNewObject(appVersion);
            }
        }
    }

    /**
     * 构建提交说明
     */
    private String buildCommitMessage(String versionLabel, String noteInfo) {
        // A label of 1.2 with the note "init" gives "Release version: 1.2 - init"; a blank note
        // leaves just "Release version: 1.2".
        StringBuilder message = new StringBuilder();
        message.append("Release version: ").append(versionLabel);
        // A null or blank note adds nothing, so the message then holds only the label.
        if (StringUtils.isNotBlank(noteInfo)) {
            message.append(" - ").append(noteInfo);
        }
        return message.toString();
    }

    @Override
    public JSONObject gitSync(String applicationId, String optUser) {
        ApplicationInfo applicationInfo = applicationInfoDao.getObjectById(applicationId);
        if (applicationInfo == null) {
            throw new ObjectException(I18nSupport.getMessage("error.604.application_not_found") + ": " + applicationId);
        }

        try {
            // 强制推送本地仓库到远程仓库
            String pushResult = gitRepoManager.pushToRemote(applicationInfo, true);

            // 更新应用下未合并版本的合并状态
            Map<String, Object> filterParams = new HashMap<>();
            filterParams.put("applicationId", applicationId);
            filterParams.put("mergeStatus", "N");
            // Only this application's versions still marked "N" are read; versions already marked
            // "Y" keep their earlier mergeTime.
            List<ApplicationVersion> unmergedVersions = applicationVersionDao.listObjectsByProperties(filterParams);
            if (unmergedVersions != null && !unmergedVersions.isEmpty()) {
                // One timestamp is shared by every version marked in this call.
                Date mergeTime = DatetimeOpt.currentUtilDate();
                for (ApplicationVersion version : unmergedVersions) {
                    version.setMergeStatus("Y");
                    version.setMergeTime(mergeTime);
                    // Each version row is updated on its own; all of them sit in the transaction
                    // of this call.
                    applicationVersionDao.updateObject(version);
                }
                log.info("更新版本合并状态 - applicationId: {}, count: {}, status: Y",
                        applicationId, unmergedVersions.size());
            }

            JSONObject result = new JSONObject();
            result.put("success", true);
            result.put("message", "Git同步成功");
            result.put("pushResult", pushResult);

            log.info("Git同步成功（强制推送） - applicationId: {}, user: {}", applicationId, optUser);
            return result;
        } catch (Exception e) {
            log.error("Git同步失败 - applicationId: {}, user: {}", applicationId, optUser, e);
            // Failures in the push or the status update are rethrown wrapped with the
            // git_sync_failed message; the application lookup above throws its own message
            // instead.
            throw new ObjectException(I18nSupport.getMessage("error.500.git_sync_failed", e.getMessage()), e);
        }
    }

    @Override
    public JSONObject pullVersionFromGit(ApplicationVersion appVersion) {
        String applicationId = appVersion.getApplicationId();
        ApplicationInfo applicationInfo = applicationInfoDao.getObjectById(applicationId);
        if (applicationInfo == null) {
            throw new ObjectException(I18nSupport.getMessage("error.604.application_not_found") + ": " + applicationId);
        }
        try {
            // 从远程仓库拉取最新版本
            String pullResult = gitRepoManager.pull(applicationInfo);
            // 获取最新提交信息
            JSONArray commits = gitRepoManager.getLocalRepositoryInfo(applicationInfo, 1);
            String latestCommitId = null;
            // With no commits in the local repository, gitCommitId stays null and the version row
            // is still saved.
            if (!commits.isEmpty()) {
                JSONObject latestCommit = commits.getJSONObject(0);
                latestCommitId = latestCommit.getString("commitId");
            }
            // A pulled version is always recorded as sourceType "G" and versionType "D", whatever
            // the caller set, and starts unmerged.
            appVersion.setSourceType("G");
            appVersion.setVersionType("D");
            // Unlike createApplicationVersion, this overwrites any createTime set by the caller.
            appVersion.setCreateTime(DatetimeOpt.currentUtilDate());
            appVersion.setMergeStatus("N");
            appVersion.setGitCommitId(latestCommitId);
            // The result reads appVersionId after this save, so it carries whatever ID the stored
            // row has.
            applicationVersionDao.saveNewObject(appVersion);

            JSONObject result = new JSONObject();
            result.put("success", true);
            result.put("message", "从Git拉取成功");
            result.put("appVersionId", appVersion.getAppVersionId());
            result.put("versionLabel", appVersion.getVersionLabel());
            result.put("syncResult", pullResult);

            log.info("从Git拉取版本成功 - applicationId: {}, versionLabel: {}, user: {}",
                    applicationId, appVersion.getVersionLabel(), appVersion.getCreator());
            return result;
        } catch (Exception e) {
            log.error("从Git拉取版本失败 - applicationId: {}, user: {}", applicationId, appVersion.getCreator(), e);
            throw new ObjectException(I18nSupport.getMessage("error.500.git_pull_failed", e.getMessage()), e);
        }
    }

    @Override
    public void importVersionToDraft(String applicationId, String versionId,
                                     JSONArray resourceMapping, String optUser) {
        ApplicationInfo applicationInfo = applicationInfoDao.getObjectById(applicationId);
        if (applicationInfo == null) {
            throw new ObjectException(I18nSupport.getMessage("error.604.application_not_found") + ": " + applicationId);
        }
        try {
            // A blank versionId imports whatever the local working copy holds. Otherwise the
            // version's commit is checked out first and stays checked out after the import.
            checkoutVersionIfNeeded(applicationInfo, applicationId, versionId);
            // The import reads from the working copy path, which after checkoutVersionIfNeeded
            // holds the chosen version's files.
            String localRepoPath = gitRepoManager.buildLocalRepoPath(applicationInfo);
            String topUnit = applicationInfo.getTopUnit();
            // 1. 构建服务ID映射（旧ID -> 新ID）
            Map<String, String> resourceIdMap = buildServiceIdMap(localRepoPath, resourceMapping);
            // 2. 初始化所有映射表
            Map<String, String> pageIdMap = new HashMap<>();
            Map<String, String> apiIdMap = new HashMap<>();
            Map<String, String> flowCodeMap = new HashMap<>();
            Map<String, String> tableIdMap = new HashMap<>();
            Map<String, String> ruleIdMap = new HashMap<>();
            Map<String, String> formulaCodeMap = new HashMap<>();
            // 3. 导入应用信息和模块（返回模块ID映射：旧模块ID -> 新模块ID）
            Map<String, String> returnedModuleIdMap = importApplicationAndModules(
                    localRepoPath, topUnit, applicationId, optUser);
            // The copies are mutable maps; the helpers may return Collections.emptyMap(), which
            // rejects writes.
            Map<String, String> moduleIdMap = new HashMap<>(returnedModuleIdMap);

            // 4. 导入数据字典（返回字典代码映射：旧代码 -> 新代码）
            Map<String, String> returnedCatalogCodeMap = importDictionaries(
                    localRepoPath, topUnit, applicationId, optUser);
            Map<String, String> catalogCodeMap = new HashMap<>(returnedCatalogCodeMap);

            // 5. 导入并发布表结构（返回表ID映射：旧表ID -> 新表ID）
            importAndPublishTableStructs(localRepoPath, topUnit, applicationId,
                    resourceIdMap, catalogCodeMap, tableIdMap, optUser);

            // 6. 导入数据校验规则（需要在 catalogCodeMap 之后）
            File checkRulesFile = new File(localRepoPath, "checkRules.json");
            if (checkRulesFile.exists()) {
                String checkRulesContent = Files.readString(checkRulesFile.toPath());
                JSONArray checkRulesArray = JSON.parseArray(checkRulesContent);

                // 替换 ruleFormula 中的字典代码
                for (int i = 0; i < checkRulesArray.size(); i++) {
                    JSONObject ruleJson = checkRulesArray.getJSONObject(i);
                    String ruleFormula = ruleJson.getString("ruleFormula");
                    // Rule formulas go through replaceIds, so only whole-string matches or
                    // 22-character codes inside the formula are replaced.
                    if (StringUtils.isNotBlank(ruleFormula) && !catalogCodeMap.isEmpty()) {
                        String updatedFormula = replaceIds(ruleFormula, catalogCodeMap);
                        if (!ruleFormula.equals(updatedFormula)) {
                            ruleJson.put("ruleFormula", updatedFormula);
                            log.debug("替换校验规则 {} 的 ruleFormula 中的字典代码", ruleJson.getString("ruleId"));
                        }
                    }
                }

                // The returned map sends old rule IDs to new ones; a null result leaves ruleIdMap
                // empty.
                Map<String, String> returnedRuleIdMap = exchangeManager.importDataCheckRules(
                        topUnit, checkRulesArray, optUser);
                if (returnedRuleIdMap != null) {
                    ruleIdMap.putAll(returnedRuleIdMap);
                    log.debug("校验规则映射数量: {}", returnedRuleIdMap.size());
                }
            }

            // 7. 导入权限表达式
            File roleFormulasFile = new File(localRepoPath, "roleFormulas.json");
            if (roleFormulasFile.exists()) {
                String roleFormulasContent = Files.readString(roleFormulasFile.toPath());
                JSONArray roleFormulasArray = JSON.parseArray(roleFormulasContent);
                // Role formulas are imported as read, with no code replacement; only the returned
                // map is kept for the final rewrite.
                Map<String, String> returnedFormulaCodeMap =
                        exchangeManager.importRoleFormulas(topUnit, roleFormulasArray, optUser);
                if (returnedFormulaCodeMap != null && !returnedFormulaCodeMap.isEmpty()) {
                    formulaCodeMap.putAll(returnedFormulaCodeMap);
                    log.debug("权限表达式映射数量: {}", returnedFormulaCodeMap.size());
                }
            }

            // 8. 导入模块数据（页面、接口、流程）
            importModuleData(localRepoPath, topUnit, applicationId, moduleIdMap,
                    pageIdMap, apiIdMap, flowCodeMap, tableIdMap, optUser);
            // 9. 导入文件管理（文件夹和文件）
            Map<String, String> folderIdMap = importFileFolders(localRepoPath, topUnit, applicationId, optUser);
            Map<String, String> fileIdMap = importFiles(localRepoPath, topUnit, applicationId, folderIdMap, optUser);

            // 10. 更新所有导入数据中的 JSON 字段中的 ID 引用
            log.info("开始更新页面/接口/流程之间的相互引用 - page:{}, api:{}, flow:{}, file:{}",
                    pageIdMap.size(), apiIdMap.size(), flowCodeMap.size(), fileIdMap.size());
            // This runs last because it needs every ID map filled: modules, dictionaries, tables,
            // rules, formulas, pages, APIs, flows and files.
            updateJsonFieldsWithIdMapping(applicationId, moduleIdMap, pageIdMap, apiIdMap, flowCodeMap, catalogCodeMap,
                    tableIdMap, ruleIdMap, formulaCodeMap, resourceIdMap, fileIdMap, optUser);
            log.info("导入版本到开发环境成功 - applicationId: {}, versionId: {}, user: {}",
                    applicationId, StringUtils.isNotBlank(versionId) ? versionId : "(本地仓库)", optUser);
        } catch (Exception e) {
            log.error("导入版本到开发环境失败 - applicationId: {}, versionId: {}, user: {}",
                    applicationId, StringUtils.isNotBlank(versionId) ? versionId : "(本地仓库)", optUser, e);
            // Any failure in the steps above aborts the remaining steps and is rethrown wrapped
            // with the import_dev_failed message; steps already done are not undone here.
            throw new ObjectException(I18nSupport.getMessage("error.500.import_dev_failed", e.getMessage()), e);
        }
    }

    /**
     * 更新所有导入数据中的 JSON 字段，替换旧 ID 为新 ID
     * <p>
     * 需要处理的数据及字段：
     * - 页面草稿: pageDefinition, dataStructure, appPageDefinition
     * - 流程: flowJsonDesc, expireCallApi
     * - 接口草稿: dataOptDescJson
     *
     * @param applicationId 新的应用ID
     * @param moduleIdMap   模块ID映射
     * @param pageIdMap     页面ID映射
     * @param apiIdMap      接口ID映射
     * @param flowCodeMap   流程ID映射
     * @param resourceIdMap 资源服务ID映射 （resourceId）
     * @param fileIdMap     文件ID映射
     * @param optUser       操作用户
     */
    private void updateJsonFieldsWithIdMapping(String applicationId,
                                               Map<String, String> moduleIdMap,
                                               Map<String, String> pageIdMap,
                                               Map<String, String> apiIdMap,
                                               Map<String, String> flowCodeMap,
                                               Map<String, String> catalogCodeMap,
                                               Map<String, String> tableIdMap,
                                               Map<String, String> ruleIdMap,
                                               Map<String, String> formulaCodeMap,
                                               Map<String, String> resourceIdMap,
                                               Map<String, String> fileIdMap,
                                               String optUser) {
        // moduleIdMap is not part of this test. When only module IDs changed, no page, API or flow
        // JSON is rewritten.
        if (pageIdMap.isEmpty() && apiIdMap.isEmpty() && flowCodeMap.isEmpty()
                && catalogCodeMap.isEmpty() && tableIdMap.isEmpty() && ruleIdMap.isEmpty()
                && formulaCodeMap.isEmpty() && resourceIdMap.isEmpty() && fileIdMap.isEmpty()) {
            return;
        }

        // 1. 更新页面草稿
        try {
            // Each pass has its own try, so a failure while rewriting pages is only logged and the
            // API and flow passes still run.
            updatePageJsonFields(applicationId, moduleIdMap, pageIdMap, apiIdMap, flowCodeMap,
                    catalogCodeMap, tableIdMap, ruleIdMap, formulaCodeMap, resourceIdMap, fileIdMap, optUser);
        } catch (Exception e) {
            log.error("更新页面JSON字段失败 - applicationId: {}", applicationId, e);
        }

        // 2. 更新接口草稿
        try {
            updateApiJsonFields(applicationId, moduleIdMap, pageIdMap, apiIdMap, flowCodeMap,
                    catalogCodeMap, tableIdMap, ruleIdMap, formulaCodeMap, resourceIdMap, fileIdMap, optUser);
        } catch (Exception e) {
            log.error("更新接口JSON字段失败 - applicationId: {}", applicationId, e);
        }

        // 3. 更新流程
        try {
            updateFlowJsonFields(applicationId, moduleIdMap, pageIdMap, apiIdMap, flowCodeMap,
                    catalogCodeMap, tableIdMap, ruleIdMap, formulaCodeMap, resourceIdMap, fileIdMap, optUser);
        } catch (Exception e) {
            log.error("更新流程JSON字段失败 - applicationId: {}", applicationId, e);
        }

        // The sizes logged are those of the maps as passed in; they are not counts of rows
        // changed.
        log.info("更新JSON字段完成 - applicationId: {}, 映射数量 - page:{}, api:{}, flow:{}, catalog:{}, table:{}, rule:{}, formula:{}, resource:{}, file:{}",
                applicationId, pageIdMap.size(), apiIdMap.size(), flowCodeMap.size(),
                catalogCodeMap.size(), tableIdMap.size(), ruleIdMap.size(), formulaCodeMap.size(),
                resourceIdMap.size(), fileIdMap.size());
    }

    /**
     * 更新页面草稿表中的 JSON 字段
     */
    private void updatePageJsonFields(String applicationId,
                                      Map<String, String> moduleIdMap,
                                      Map<String, String> pageIdMap,
                                      Map<String, String> apiIdMap,
                                      Map<String, String> flowCodeMap,
                                      Map<String, String> catalogCodeMap,
                                      Map<String, String> tableIdMap,
                                      Map<String, String> ruleIdMap,
                                      Map<String, String> formulaCodeMap,
                                      Map<String, String> resourceIdMap,
                                      Map<String, String> fileIdMap,
                                      String optUser) {
        // The same empty-maps guard is repeated here and in the API and flow passes, so each can
        // be called on its own.
        if (pageIdMap.isEmpty() && apiIdMap.isEmpty() && flowCodeMap.isEmpty()
                && catalogCodeMap.isEmpty() && tableIdMap.isEmpty() && ruleIdMap.isEmpty()
                && formulaCodeMap.isEmpty() && resourceIdMap.isEmpty() && fileIdMap.isEmpty()) {
            return;
        }
        // Every page draft of the application is visited, including drafts that existed before
        // this import.
        List<PageDraft> pages = pageDraftDao.listObjectsByProperties(
                Collections.singletonMap("applicationId", applicationId));
        if (pages == null || pages.isEmpty()) {
            return;
        }

        for (PageDraft page : pages) {
            // the list leaves the lazy JSON columns out; the row is read whole
            page = pageDraftDao.getObjectById(page);
            boolean needUpdate = false;
            // Each of the three JSON text columns is rewritten separately, and a page is written
            // back only when at least one of them changed.
            if (StringUtils.isNotBlank(page.getPageDefinition())) {
                String updatedPageDef = replaceIdsInJsonString(page.getPageDefinition(),
                        moduleIdMap, pageIdMap, apiIdMap, flowCodeMap,
                        catalogCodeMap, tableIdMap, ruleIdMap, formulaCodeMap, resourceIdMap, fileIdMap);
                if (!page.getPageDefinition().equals(updatedPageDef)) {
                    page.setPageDefinition(updatedPageDef);
                    needUpdate = true;
                }
            }
            if (StringUtils.isNotBlank(page.getDataStructure())) {
                String updatedDataStruct = replaceIdsInJsonString(page.getDataStructure(),
                        moduleIdMap, pageIdMap, apiIdMap, flowCodeMap,
                        catalogCodeMap, tableIdMap, ruleIdMap, formulaCodeMap, resourceIdMap, fileIdMap);
                if (!page.getDataStructure().equals(updatedDataStruct)) {
                    page.setDataStructure(updatedDataStruct);
                    needUpdate = true;
                }
            }
            if (StringUtils.isNotBlank(page.getAppPageDefinition())) {
                String updatedAppPageDef = replaceIdsInJsonString(page.getAppPageDefinition(),
                        moduleIdMap, pageIdMap, apiIdMap, flowCodeMap,
                        catalogCodeMap, tableIdMap, ruleIdMap, formulaCodeMap, resourceIdMap, fileIdMap);
                if (!page.getAppPageDefinition().equals(updatedAppPageDef)) {
                    page.setAppPageDefinition(updatedAppPageDef);
                    needUpdate = true;
                }
            }
            // lastUpdator and lastUpdateTime change only for pages whose JSON text actually
            // differs.
            if (needUpdate) {
                page.setLastUpdator(optUser);
                page.setLastUpdateTime(DatetimeOpt.currentUtilDate());
                pageDraftDao.updateObject(page);
            }
        }
    }

    /**
     * 更新接口表中的 JSON 字段
     */
    private void updateApiJsonFields(String applicationId,
                                     Map<String, String> moduleIdMap,
                                     Map<String, String> pageIdMap,
                                     Map<String, String> apiIdMap,
                                     Map<String, String> flowCodeMap,
                                     Map<String, String> catalogCodeMap,
                                     Map<String, String> tableIdMap,
                                     Map<String, String> ruleIdMap,
                                     Map<String, String> formulaCodeMap,
                                     Map<String, String> resourceIdMap,
                                     Map<String, String> fileIdMap,
                                     String optUser) {
        if (pageIdMap.isEmpty() && apiIdMap.isEmpty() && flowCodeMap.isEmpty()
                && catalogCodeMap.isEmpty() && tableIdMap.isEmpty() && ruleIdMap.isEmpty()
                && formulaCodeMap.isEmpty() && resourceIdMap.isEmpty() && fileIdMap.isEmpty()) {
            return;
        }
        // 查询该应用下的所有接口草稿
        List<OptApiDraft> apis = optApiDraftDao.listObjectsByProperties(
                Collections.singletonMap("applicationId", applicationId));
        if (apis == null || apis.isEmpty()) {
            return;
        }
        for (OptApiDraft api : apis) {
            // The listed row is re-read in full so that dataOptDescJson is present.
            api = optApiDraftDao.getObjectById(api);
            boolean needUpdate = false;
            if (api.getDataOptDescJson() != null) {
                JSONObject updatedDataOptDesc = replaceIdsInJsonObject(api.getDataOptDescJson(),
                        moduleIdMap, pageIdMap, apiIdMap, flowCodeMap,
                        catalogCodeMap, tableIdMap, ruleIdMap, formulaCodeMap, resourceIdMap, fileIdMap);
                // fastjson2's JSONObject is a map, so equals compares content; unlike page text, a
                // different layout does not count as a change here.
                if (!api.getDataOptDescJson().equals(updatedDataOptDesc)) {
                    api.setDataOptDescJson(updatedDataOptDesc);
                    needUpdate = true;
                }
            }

            if (needUpdate) {
                api.setLastUpdator(optUser);
                api.setLastUpdateTime(DatetimeOpt.currentUtilDate());
                optApiDraftDao.updateObject(api);
            }
        }
    }

    /**
     * 更新流程表中的 JSON 字段
     */
    private void updateFlowJsonFields(String applicationId,
                                      Map<String, String> moduleIdMap,
                                      Map<String, String> pageIdMap,
                                      Map<String, String> apiIdMap,
                                      Map<String, String> flowCodeMap,
                                      Map<String, String> catalogCodeMap,
                                      Map<String, String> tableIdMap,
                                      Map<String, String> ruleIdMap,
                                      Map<String, String> formulaCodeMap,
                                      Map<String, String> resourceIdMap,
                                      Map<String, String> fileIdMap,
                                      String optUser) {
        if (pageIdMap.isEmpty() && apiIdMap.isEmpty() && flowCodeMap.isEmpty()
                && catalogCodeMap.isEmpty() && tableIdMap.isEmpty() && ruleIdMap.isEmpty()
                && formulaCodeMap.isEmpty() && resourceIdMap.isEmpty() && fileIdMap.isEmpty()) {
            return;
        }
        // 查询该应用下的所有流程
        Map<String, Object> filterParams = new HashMap<>();
        filterParams.put("applicationId", applicationId);
        // Only flows with flowVersion 0 are rewritten; rows with any other version keep their old
        // references.
        filterParams.put("flowVersion", 0);
        // Flows are matched by applicationId together with version 0.
        List<FlowInfo> flows = flowInfoDao.listObjectsByProperties(filterParams);
        if (flows == null || flows.isEmpty()) {
            return;
        }

        for (FlowInfo flow : flows) {
            // The listed row is re-read in full so that flowJsonDesc and expireCallApi are
            // present.
            flow = flowInfoDao.getObjectById(flow);
            boolean needUpdate = false;

            // 更新 flowJsonDesc
            if (flow.getFlowJsonDesc() != null) {
                JSONObject updatedFlowJsonDesc = replaceIdsInJsonObject(flow.getFlowJsonDesc(),
                        moduleIdMap, pageIdMap, apiIdMap, flowCodeMap,
                        catalogCodeMap, tableIdMap, ruleIdMap, formulaCodeMap, resourceIdMap, fileIdMap);
                if (!flow.getFlowJsonDesc().equals(updatedFlowJsonDesc)) {
                    flow.setFlowJsonDesc(updatedFlowJsonDesc);
                    needUpdate = true;
                }
            }

            // 更新 expireCallApi
            if (StringUtils.isNotBlank(flow.getExpireCallApi())) {
                // expireCallApi is translated with the API map alone, not with the full set of
                // maps used for flowJsonDesc.
                String updatedExpireCallApi = replaceIds(flow.getExpireCallApi(), apiIdMap);
                if (!flow.getExpireCallApi().equals(updatedExpireCallApi)) {
                    flow.setExpireCallApi(updatedExpireCallApi);
                    needUpdate = true;
                }
            }
            // A flow is written back only when flowJsonDesc or expireCallApi changed.
            if (needUpdate) {
                flow.setLastUpdator(optUser);
                flow.setLastUpdateTime(DatetimeOpt.currentUtilDate());
                flowInfoDao.updateObject(flow);
            }
        }
    }

    /**
     * 替换 JSON 字符串中的旧 ID 为新 ID
     */
    private String replaceIdsInJsonString(String jsonStr,
                                          Map<String, String> moduleIdMap,
                                          Map<String, String> pageIdMap,
                                          Map<String, String> apiIdMap,
                                          Map<String, String> flowCodeMap,
                                          Map<String, String> catalogCodeMap,
                                          Map<String, String> tableIdMap,
                                          Map<String, String> ruleIdMap,
                                          Map<String, String> formulaCodeMap,
                                          Map<String, String> resourceIdMap,
                                          Map<String, String> fileIdMap) {
        // Null or blank text is returned as it came, so the caller's equals check sees no change.
        if (StringUtils.isBlank(jsonStr)) {
            return jsonStr;
        }

        try {
            // Parsing lets the rewrite walk values one by one instead of replacing text across the
            // whole document; keys are never rewritten.
            JSONObject jsonObject = JSON.parseObject(jsonStr);
            JSONObject replacedJsonObject = replaceIdsInJsonObject(jsonObject, moduleIdMap, pageIdMap,
                    apiIdMap, flowCodeMap, catalogCodeMap, tableIdMap, ruleIdMap, formulaCodeMap,
                    resourceIdMap, fileIdMap);
            // The rewritten text is compact toJSONString output, and callers compare it with the
            // stored text as strings. Stored JSON laid out differently, for example
            // pretty-printed, therefore counts as changed and is written back even when no ID was
            // replaced.
            return replacedJsonObject.toJSONString();
        } catch (Exception e) {
            log.warn("解析JSON字符串失败: {}", jsonStr, e);
            // Text that fails to parse is kept unchanged, with only a warning.
            return jsonStr;
        }
    }

    /**
     * 替换 JSONObject 中的旧 ID 为新 ID（递归处理嵌套对象和数组）
     */
    private JSONObject replaceIdsInJsonObject(JSONObject jsonObject,
                                              Map<String, String> moduleIdMap,
                                              Map<String, String> pageIdMap,
                                              Map<String, String> apiIdMap,
                                              Map<String, String> flowCodeMap,
                                              Map<String, String> catalogCodeMap,
                                              Map<String, String> tableIdMap,
                                              Map<String, String> ruleIdMap,
                                              Map<String, String> formulaCodeMap,
                                              Map<String, String> resourceIdMap,
                                              Map<String, String> fileIdMap) {
        if (jsonObject == null) {
            return null;
        }
        // A new object is built instead of editing in place. Callers detect changes by comparing
        // the original with the result, so the input must stay unmodified.
        JSONObject result = new JSONObject();
        // Keys are copied unchanged, so an ID used as a key stays old; only values pass through
        // replaceIdsInJsonValue.
        for (String key : jsonObject.keySet()) {
            Object value = jsonObject.get(key);
            Object replacedValue = replaceIdsInJsonValue(value, moduleIdMap, pageIdMap,
                    apiIdMap, flowCodeMap, catalogCodeMap, tableIdMap, ruleIdMap, formulaCodeMap,
                    resourceIdMap, fileIdMap);
            // JSONObject keeps insertion order, so the rebuilt object lists its keys in the order
            // of the original.
            result.put(key, replacedValue);
        }
        return result;
    }

    /**
     * 替换 JSONValue 中的旧 ID 为新 ID（递归处理嵌套对象和数组）
     */
    private Object replaceIdsInJsonValue(Object value,
                                         Map<String, String> moduleIdMap,
                                         Map<String, String> pageIdMap,
                                         Map<String, String> apiIdMap,
                                         Map<String, String> flowCodeMap,
                                         Map<String, String> catalogCodeMap,
                                         Map<String, String> tableIdMap,
                                         Map<String, String> ruleIdMap,
                                         Map<String, String> formulaCodeMap,
                                         Map<String, String> resourceIdMap,
                                         Map<String, String> fileIdMap) {
        if (value == null) {
            return null;
        }

        if (value instanceof String) {
            // 替换字符串中的 ID
            String strValue = StringBaseOpt.castObjectToString(value);
            // Every string goes through all ten maps in this fixed order. A value already
            // rewritten by an earlier map is looked up again in each later one.
            strValue = replaceIds(strValue, moduleIdMap);
            strValue = replaceIds(strValue, pageIdMap);
            strValue = replaceIds(strValue, apiIdMap);
            strValue = replaceIds(strValue, flowCodeMap);
            strValue = replaceIds(strValue, catalogCodeMap);
            strValue = replaceIds(strValue, tableIdMap);
            strValue = replaceIds(strValue, ruleIdMap);
            strValue = replaceIds(strValue, formulaCodeMap);
            strValue = replaceIds(strValue, resourceIdMap);
            strValue = replaceIds(strValue, fileIdMap);
            return strValue;
        } else if (value instanceof JSONObject) {
            // 递归处理嵌套对象
            return replaceIdsInJsonObject((JSONObject) value, moduleIdMap, pageIdMap,
                    apiIdMap, flowCodeMap, catalogCodeMap, tableIdMap, ruleIdMap, formulaCodeMap,
                    resourceIdMap, fileIdMap);
        } else if (value instanceof JSONArray) {
            // 递归处理数组
            JSONArray resultArray = new JSONArray();
            // A new array is built item by item so the original array stays unmodified for the
            // caller's equals check.
            for (Object item : (JSONArray) value) {
                resultArray.add(replaceIdsInJsonValue(item, moduleIdMap, pageIdMap,
                        apiIdMap, flowCodeMap, catalogCodeMap, tableIdMap, ruleIdMap, formulaCodeMap,
                        resourceIdMap, fileIdMap));
            }
            return resultArray;
        } else {
            // 其他类型（数字、布尔等）直接返回
            return value;
        }
    }

    /**
     * 替换字符串中的旧 ID 为新 ID
     * <p>
     * 说明：
     * 1. 直接替换整个字符串（适用于 ID 完全等于字符串的情况）
     * 2. 在字符串中查找并替换旧 ID（适用于 ID 被包含在其他字符串中的情况）
     */
    private String replaceIds(String value, Map<String, String> mapping) {
        // An empty map or a blank value returns the input itself, which is what lets every caller
        // detect "no change" with equals.
        if (StringUtils.isBlank(value) || mapping.isEmpty()) {
            return value;
        }
        // 首先尝试完整匹配
        String exact = mapping.get(value);
        if (exact != null) {
            return exact;
        }
        String result = value;
        // 遍历所有映射，在字符串中查找并替换旧 ID
        for (Map.Entry<String, String> entry : mapping.entrySet()) {
            String oldId = entry.getKey();
            // 只处理看起来像 UUID22 的字符串（22位字符串）
            if (isUuidOrUuid22(oldId)) {
                // 替换所有出现的旧 ID
                result = result.replace(oldId, entry.getValue());
            }
        }

        return result;
    }

    /**
     * 判断字符串是否是 UUID22 格式（22位字母、数字、下划线或短横线）
     *
     * @param str 待判断的字符串
     * @return true 如果是 UUID22 格式
     */
    private static boolean isUuidOrUuid22(String str) {
        if (StringUtils.isBlank(str)) {
            return false;
        }
        // matches() must consume the whole string, so a 22-character ID followed by any other
        // character is rejected.
        return UUID_PATTERN.matcher(str).matches();
    }

    @Override
    public void importVersionToPublished(String applicationId, String versionId, String optUser) {
        // 先导入到开发环境
        importVersionToDraft(applicationId, versionId, null, optUser);

        // 再将各模块的页面草稿发布
        try {
            ApplicationInfo applicationInfo = applicationInfoDao.getObjectById(applicationId);
            if (applicationInfo == null) {
                throw new ObjectException(I18nSupport.getMessage("error.604.application_not_found") + ": " + applicationId);
            }
            // Modules are listed after the draft import, so every module of the application is
            // published, including ones that were there before the import.
            List<ModuleInfo> modules = moduleInfoDao.listObjectsByProperties(Collections.singletonMap("applicationId", applicationId));
            for (ModuleInfo module : modules) {
                // Publishing runs per module after the whole draft import. A failure in any module
                // stops the remaining modules and is reported as an import failure.
                for (PageDraft page : pageDraftDao.listPagesByModuleId(module.getModuleId())) {
                    // Only page drafts are published here; APIs and flows are left as the draft
                    // import wrote them.
                    pageDefineManager.publishPageDraft(page.getPageId(), optUser);
                }
            }
            log.info("导入版本到运行环境成功 - applicationId: {}, versionId: {}, user: {}",
                    applicationId, versionId, optUser);
        } catch (Exception e) {
            log.error("导入版本到运行环境失败 - applicationId: {}, versionId: {}, user: {}",
                    applicationId, versionId, optUser, e);
            throw new ObjectException(I18nSupport.getMessage("error.500.import_run_failed", e.getMessage()), e);
        }
    }


    @Override
    public String downloadVersion(ApplicationVersion version) {
        try {
            ApplicationInfo applicationInfo = applicationInfoDao.getObjectById(version.getApplicationId());
            if (applicationInfo == null) {
                throw new ObjectException(I18nSupport.getMessage("error.604.application_not_found") + ": " + version.getApplicationId());
            }

            // Downloads go to repoDir/backup, which is made if missing.
            String backupBaseDir = applicationProperties.getApp().getRepoDir()
                    + File.separator + "backup";
            FileSystemOpt.createDirect(backupBaseDir);
            // The millisecond timestamp keeps repeated downloads of the same version from
            // overwriting each other.
            String zipFileName = version.getApplicationId() + "_" + version.getVersionLabel()
                    + "_" + DatetimeOpt.currentUtilDate().getTime() + ".zip";
            String zipFilePath = backupBaseDir + File.separator + zipFileName;

            // 如果有 gitCommitId，从 Git 仓库导出
            if (StringUtils.isNotBlank(version.getGitCommitId())) {
                // 保存当前工作区的提交ID
                String currentCommit = gitRepoManager.getLocalRepositoryInfo(applicationInfo, 1)
                        .getJSONObject(0).getString("commitId");
                try {
                    // 切换到指定版本
                    gitRepoManager.checkoutCommit(applicationInfo, version.getGitCommitId());
                    // 导出数据到临时目录
                    String tempDir = SystemTempFileUtils.getTempDirectory()
                            + File.separator + "export_" + version.getApplicationId()
                            + "_" + DatetimeOpt.currentUtilDate().getTime();
                    FileSystemOpt.createDirect(tempDir);
                    // 从 Git 仓库复制文件到临时目录
                    String localRepoPath = applicationProperties.getApp().getRepoDir() + File.separator + applicationInfo.getApplicationId();
                    // Everything except .git folders is copied, so the zip holds the snapshot
                    // without Git history.
                    copyRepoFilesToTemp(localRepoPath, tempDir);
                    // 压缩
                    ZipCompressor.compress(zipFilePath, tempDir);
                    // 删除临时目录
                    FileSystemOpt.deleteDirect(tempDir);
                } finally {
                    // 恢复到原来的版本
                    if (currentCommit != null) {
                        try {
                            // A failed restore is only logged, leaving the working copy at the
                            // downloaded version's commit.
                            gitRepoManager.checkoutCommit(applicationInfo, currentCommit);
                        } catch (Exception e) {
                            log.warn("恢复Git提交失败 - commitId: {}", currentCommit, e);
                        }
                    }
                }
            }
            // 如果有 backupFilePath，直接使用
            else if (StringUtils.isNotBlank(version.getBackupFilePath())) {
                // A version with no commit ID is served from its stored backup zip, copied to a
                // fresh name.
                Files.copy(Path.of(version.getBackupFilePath()), Path.of(zipFilePath));
            } else {
                // A version with neither a commit ID nor a backup path cannot be downloaded.
                throw new ObjectException(I18nSupport.getMessage("error.611.version_no_file"));
            }

            // backupFilePath is replaced with the path of the archive just built.
            version.setBackupFilePath(zipFilePath);
            // deleteVersion removes the file named by backupFilePath, so after a download it
            // removes this zip.
            applicationVersionDao.updateObject(version);

            log.info("下载版本成功 - versionId: {}, filePath: {}", version.getAppVersionId(), zipFilePath);
            return zipFilePath;
        } catch (Exception e) {
            log.error("下载版本失败 - versionId: {}", version.getAppVersionId(), e);
            throw new ObjectException(I18nSupport.getMessage("error.500.download_version_failed", e.getMessage()), e);
        }
    }

    @Override
    public JSONObject uploadVersion(String applicationId, String zipFilePath,
                                    String versionLabel, String noteInfo, String optUser) {
        ApplicationInfo applicationInfo = applicationInfoDao.getObjectById(applicationId);
        if (applicationInfo == null) {
            throw new ObjectException(I18nSupport.getMessage("error.604.application_not_found") + ": " + applicationId);
        }

        // Stays null until the folder is named, so the finally below deletes nothing when the zip
        // check fails.
        String tempDir = null;
        try {
            File zipFile = new File(zipFilePath);
            // The name test is case-sensitive: "v1.ZIP" is rejected even when the file is a valid
            // archive.
            if (!zipFile.exists() || !zipFile.getName().endsWith(".zip")) {
                throw new ObjectException(I18nSupport.getMessage("error.611.zip_invalid", zipFilePath));
            }

            // 创建临时目录存放解压后的文件
            String tempBaseDir = SystemTempFileUtils.getTempDirectory();
            // Example: application app1 unpacks into <temp>/upload_app1_<millis>.
            tempDir = tempBaseDir + File.separator + "upload_" + applicationId + "_"
                    + DatetimeOpt.currentUtilDate().getTime();
            FileSystemOpt.createDirect(tempDir);

            // 使用 ZipFile 解压文件，保留原始文件名和路径
            Path destDir = Path.of(tempDir).toAbsolutePath().normalize();
            try (ZipFile zip = new ZipFile(zipFile)) {
                zip.stream().forEach(entry -> {
                    try {
                        // 规范化目标路径，防止路径穿越攻击
                        Path entryPath = destDir.resolve(entry.getName()).normalize();
                        // An entry whose normalized path leaves the extraction directory, for
                        // example "../x", stops the whole upload.
                        if (!entryPath.startsWith(destDir)) {
                            throw new ObjectException(I18nSupport.getMessage("error.611.zip_illegal_path", entry.getName()));
                        }

                        File entryFile = entryPath.toFile();
                        if (entry.isDirectory()) {
                            // mkdirs returns false when the folder already exists, so that case is
                            // let through by the isDirectory check.
                            boolean created = entryFile.mkdirs();
                            if (!created && !entryFile.isDirectory()) {
                                log.error("无法创建目录: {}", entryFile.getAbsolutePath());
                                throw new IOException("无法创建目录: " + entryFile.getAbsolutePath());
                            }
                        } else {
                            // 确保父目录存在
                            File parent = entryFile.getParentFile();
                            // Parents are made on demand because a zip may list a file before, or
                            // without, its folder entry.
                            if (parent != null && !parent.exists()) {
                                boolean created = parent.mkdirs();
                                if (!created) {
                                    log.error("无法创建目录: {}", parent.getAbsolutePath());
                                    throw new IOException("无法创建目录: " + parent.getAbsolutePath());
                                }
                            }

                            try (InputStream is = zip.getInputStream(entry)) {
                                // There is no REPLACE_EXISTING here. A second entry with the same
                                // name fails with FileAlreadyExistsException and aborts the
                                // upload.
                                Files.copy(is, entryFile.toPath());
                            }
                        }
                    } catch (IOException e) {
                        // Checked exceptions cannot leave the forEach lambda, so they are wrapped
                        // here.
                        throw new ObjectException("解压文件失败: " + entry.getName(), e);
                    }
                });
            }

            // 验证解压后的目录结构
            File appJsonFile = new File(tempDir, "application.json");
            // application.json must sit at the root of the archive. An archive that wraps
            // everything in a top folder is rejected.
            if (!appJsonFile.exists()) {
                throw new ObjectException(I18nSupport.getMessage("error.611.zip_missing_app_json"));
            }
            // 收集所有文件路径进行 Git 提交
            List<String> filePaths = new ArrayList<>();
            Path tempDirPath = Path.of(tempDir);
            try (Stream<Path> paths = Files.walk(tempDirPath)) {
                paths.filter(Files::isRegularFile)
                        .forEach(path -> filePaths.add(path.toString()));
            }

            // Git 提交
            String commitMessage = buildCommitMessage(versionLabel, noteInfo + " (上传版本)");
            // Paths of every regular file unpacked are committed, as createApplicationVersion does
            // with its own temporary folder.
            JSONObject commitResult = gitRepoManager.createCommit(applicationInfo, filePaths, commitMessage);

            // 记录版本信息
            ApplicationVersion appVersion = new ApplicationVersion();
            appVersion.setApplicationId(applicationId);
            appVersion.setVersionLabel(versionLabel);
            appVersion.setNoteInfo(noteInfo);
            appVersion.setCreator(optUser);
            appVersion.setSourceType("L");
            appVersion.setVersionType("D");
            appVersion.setCreateTime(DatetimeOpt.currentUtilDate());
            appVersion.setGitCommitId(commitResult.getString("commitId"));
            appVersion.setMergeStatus("N");
            // The zip passed in is neither kept nor removed here; only the unpacked folder is
            // deleted in finally.
            applicationVersionDao.saveNewObject(appVersion);

            JSONObject result = new JSONObject();
            result.put("success", true);
            result.put("message", "上传版本成功");
            result.put("appVersionId", appVersion.getAppVersionId());
            result.put("versionLabel", versionLabel);
            result.put("gitCommitId", appVersion.getGitCommitId());
            result.put("commitResult", commitResult);

            log.info("上传版本成功 - applicationId: {}, versionLabel: {}, user: {}",
                    applicationId, versionLabel, optUser);
            return result;
        } catch (Exception e) {
            log.error("上传版本失败 - applicationId: {}, user: {}", applicationId, optUser, e);
            throw new ObjectException(I18nSupport.getMessage("error.500.upload_version_failed", e.getMessage()), e);
        } finally {
            // 清理临时目录
            if (tempDir != null) {
                try {
                    FileSystemOpt.deleteDirect(tempDir);
                    log.debug("已删除临时目录: {}", tempDir);
                } catch (Exception e) {
                    log.warn("删除临时目录失败: {}", tempDir, e);
                }
            }
        }
    }

    @Override
    public ApplicationVersion getApplicationVersion(String versionId) {
        return applicationVersionDao.getObjectById(versionId);
    }

    @Override
    public void deleteVersion(ApplicationVersion version, String optUser) {
        try {
            // 删除备份文件
            if (StringUtils.isNotBlank(version.getBackupFilePath())) {
                try {
                    // A failure to delete the backup file does not stop the record from being
                    // deleted.
                    FileSystemOpt.deleteFile(version.getBackupFilePath());
                    log.debug("已删除备份文件: {}", version.getBackupFilePath());
                } catch (Exception e) {
                    log.warn("删除备份文件失败: {}", version.getBackupFilePath(), e);
                }
            }

            // 删除版本记录
            applicationVersionDao.deleteObjectById(version.getAppVersionId());
            log.info("删除版本成功 - versionId: {}, user: {}", version.getAppVersionId(), optUser);
        } catch (Exception e) {
            log.error("删除版本失败 - versionId: {}, user: {}", version.getAppVersionId(), optUser, e);
            throw new ObjectException(I18nSupport.getMessage("error.500.delete_version_failed", e.getMessage()), e);
        }
    }

    @Override
    public List<ApplicationVersion> listVersions(String applicationId, PageDesc pageDesc, Map<String, Object> filterParams) {
        if (filterParams == null) {
            filterParams = new HashMap<>();
        }
        // This overwrites any applicationId in the caller's filters and writes into the caller's
        // map.
        filterParams.put("applicationId", applicationId);
        // Newest versions come first; the page is cut by pageDesc.
        filterParams.put("ORDER_BY", "createTime desc");
        return applicationVersionDao.listObjectsByProperties(filterParams, pageDesc);
    }

    private void checkoutVersionIfNeeded(ApplicationInfo applicationInfo,
                                         String applicationId, String versionId) throws Exception {
        // 如果 versionId 为空，使用本地仓库，不需要 Git 操作
        if (StringUtils.isBlank(versionId)) {
            return;  // 使用本地仓库
        }

        // A blank versionId never reaches this lookup; any other ID must name an existing row.
        ApplicationVersion version = applicationVersionDao.getObjectById(versionId);
        if (version == null) {
            throw new ObjectException(I18nSupport.getMessage("error.604.version_not_found", versionId));
        }
        // The version must belong to the application being imported into.
        if (!version.getApplicationId().equals(applicationId)) {
            throw new ObjectException(I18nSupport.getMessage("error.611.version_app_mismatch"));
        }
        // A version without a commit ID is imported from the working copy as it stands, with no
        // checkout.
        if (StringUtils.isNotBlank(version.getGitCommitId())) {
            // The checkout leaves the working copy at this commit after the import; nothing here
            // moves it back.
            gitRepoManager.checkoutCommit(applicationInfo, version.getGitCommitId());
        }
    }

    private Map<String, String> buildServiceIdMap(String localRepoPath,
                                                  JSONArray resourceMapping) throws IOException {
        // 1. 构建旧ID -> 新ID映射（从 resourceMapping 参数）
        Map<String, String> serviceIdMap = new HashMap<>();
        // Entries with a blank old or new ID are skipped, and a repeated old ID keeps the last new
        // ID given.
        if (resourceMapping != null && !resourceMapping.isEmpty()) {
            for (int i = 0; i < resourceMapping.size(); i++) {
                JSONObject mapping = resourceMapping.getJSONObject(i);
                String oldId = mapping.getString("oldResourceId");
                String newId = mapping.getString("newResourceId");
                if (StringUtils.isNotBlank(oldId) && StringUtils.isNotBlank(newId)) {
                    serviceIdMap.put(oldId, newId);
                }
            }
            log.info("资源ID映射数量: {}", serviceIdMap.size());

            // 2. 验证：检查 Git 仓库中的资源列表
            File resourcesJsonFile = new File(localRepoPath, "services.json");
            if (!resourcesJsonFile.exists()) {
                log.warn("services.json 文件不存在，跳过资源验证");
                return serviceIdMap;
            }

            JSONObject servicesJson = JSON.parseObject(
                    Files.readString(resourcesJsonFile.toPath()));
            JSONArray servicesArray = servicesJson.getJSONArray("services");
            if (servicesArray == null) {
                log.warn("services.json 中没有 resources 数组");
                return serviceIdMap;
            }

            // 3. 检查哪些资源没有提供映射关系
            Set<String> unmapped = new HashSet<>();
            for (int i = 0; i < servicesArray.size(); i++) {
                // Every service listed in the file is compared with the map keys, and those
                // missing are gathered for one warning.
                String serviceId = servicesArray.getJSONObject(i).getString("serviceId");
                // Services without a mapping keep their old IDs in imported tables and JSON.
                if (StringUtils.isNotBlank(serviceId) && !serviceIdMap.containsKey(serviceId)) {
                    unmapped.add(serviceId);
                }
            }

            if (!unmapped.isEmpty()) {
                log.warn("以下资源没有提供映射关系: {}", unmapped);
            }
        } else {
            log.warn("未提供 resourceMapping 参数，跳过资源映射验证");
        }

        return serviceIdMap;
    }

    private Map<String, String> importApplicationAndModules(String localRepoPath, String topUnit,
                                                            String applicationId, String optUser) throws IOException {
        // 读取 application.json
        File appJsonFile = new File(localRepoPath, "application.json");
        if (!appJsonFile.exists()) {
            log.warn("application.json 不存在，跳过应用信息导入");
            // Without application.json, modules.json is not read either, and no module IDs are
            // remapped.
            return Collections.emptyMap();
        }

        // The two files are wrapped as {"applicationInfo": ..., "modules": [...]}, the shape
        // passed to importApplicationInfo.
        JSONObject appJson = new JSONObject();
        appJson.put("applicationInfo", JSON.parseObject(Files.readString(appJsonFile.toPath())));

        // 读取 modules.json
        File modulesJsonFile = new File(localRepoPath, "modules.json");
        if (modulesJsonFile.exists()) {
            appJson.put("modules", JSON.parseArray(Files.readString(modulesJsonFile.toPath())));
        }

        Map<String, String> moduleIdMap = exchangeManager.importApplicationInfo(
                topUnit, applicationId, appJson, optUser);
        // A null result becomes an immutable empty map, which importVersionToDraft copies before
        // use.
        return moduleIdMap != null ? moduleIdMap : Collections.emptyMap();
    }

    private Map<String, String> importDictionaries(String localRepoPath, String topUnit,
                                                   String applicationId, String optUser) throws IOException {
        File dictionariesDir = new File(localRepoPath, "dictionaries");
        if (!dictionariesDir.exists() || !dictionariesDir.isDirectory()) {
            return Collections.emptyMap();
        }

        // listFiles gives no guaranteed order, so dictionaries are passed on in whatever order the
        // file system returns.
        File[] dictFiles = dictionariesDir.listFiles((dir, name) -> name.endsWith(".json"));
        if (dictFiles == null || dictFiles.length == 0) {
            return Collections.emptyMap();
        }

        JSONArray dictionariesArray = new JSONArray();
        for (File dictFile : dictFiles) {
            // Each file must hold one JSON object; a file that fails to parse throws out of the
            // whole import.
            dictionariesArray.add(JSON.parseObject(Files.readString(dictFile.toPath())));
        }

        // The returned map sends old catalog codes to new ones; null becomes an immutable empty
        // map.
        Map<String, String> result = exchangeManager.importDataDictionaries(topUnit, applicationId, dictionariesArray, optUser);
        log.debug("数据字典映射数量: {}", result != null ? result.size() : 0);
        return result != null ? result : Collections.emptyMap();
    }

    private void importAndPublishTableStructs(String localRepoPath, String topUnit,
                                              String applicationId,
                                              Map<String, String> resourceIdMap,
                                              Map<String, String> catalogCodeMap,
                                              Map<String, String> tableIdMap,
                                              String optUser) throws IOException {
        File tableStructsDir = new File(localRepoPath, "tableStructs");
        if (!tableStructsDir.exists() || !tableStructsDir.isDirectory()) {
            return;
        }
        File[] tableFiles = tableStructsDir.listFiles((dir, name) -> name.endsWith(".json"));
        if (tableFiles == null || tableFiles.length == 0) {
            return;
        }
        // Keyed by new table ID, holding each table's JSON after its serviceId, column references
        // and tableId were rewritten.
        Map<String, JSONObject> processedTableJsonMap = new HashMap<>();
        for (File tableFile : tableFiles) {
            // Each table file has its own try, so one failing table is logged and the rest are
            // still imported.
            try {
                JSONObject tableJson = JSON.parseObject(Files.readString(tableFile.toPath()));
                // 1. 替换 serviceId
                String oldResourceId = tableJson.getString("serviceId");
                // A table whose serviceId has no entry in resourceIdMap is imported with its old
                // serviceId.
                if (StringUtils.isNotBlank(oldResourceId) && resourceIdMap.containsKey(oldResourceId)) {
                    tableJson.put("serviceId", resourceIdMap.get(oldResourceId));
                    log.debug("替换表结构 {} 的 serviceId: {} -> {}",
                            tableJson.getString("tableId"), oldResourceId, resourceIdMap.get(oldResourceId));
                }
                // 2. 替换 columns 中的 referenceData
                JSONArray columns = tableJson.getJSONArray("columns");
                if (columns != null) {
                    for (int i = 0; i < columns.size(); i++) {
                        JSONObject column = columns.getJSONObject(i);
                        String referenceData = column.getString("referenceData");
                        // referenceData is translated only on an exact match against
                        // catalogCodeMap.
                        if (StringUtils.isNotBlank(referenceData) && catalogCodeMap.containsKey(referenceData)) {
                            column.put("referenceData", catalogCodeMap.get(referenceData));
                        }
                    }
                }
                // 3. 导入表结构
                LeftRightPair<String, String> pair = exchangeManager.importTableStruct(
                        topUnit, applicationId, tableJson, optUser);
                // Left is the old table ID and right the new one. A missing pair or a blank left
                // keeps the table out of tableIdMap, so later references to it stay unchanged.
                if (pair != null && StringUtils.isNotBlank(pair.getLeft())) {
                    // tableIdMap belongs to the caller, so these entries are also used by the
                    // module design import and the final rewrite.
                    tableIdMap.put(pair.getLeft(), pair.getRight());
                    log.debug("表结构ID映射: {} -> {}", pair.getLeft(), pair.getRight());
                    // 更新 tableJson 中的 tableId 为新的 tableId（right）
                    tableJson.put("tableId", pair.getRight());
                    // 保存处理后的 tableJson 到 map
                    processedTableJsonMap.put(pair.getRight(), tableJson);
                }
            } catch (Exception e) {
                log.error("导入表结构失败: {}", tableFile.getName(), e);
            }
        }
        // With no table mapped, nothing is published and no metadata is updated.
        if (tableIdMap.isEmpty()) {
            return;
        }
        // 4. 替换所有 relations 中的 parentTableId 和 childTableId
        for (JSONObject tableJson : processedTableJsonMap.values()) {
            JSONArray relations = tableJson.getJSONArray("relations");
            if (relations == null || relations.isEmpty()) {
                continue;
            }
            for (int i = 0; i < relations.size(); i++) {
                JSONObject relation = relations.getJSONObject(i);
                String oldParent = relation.getString("parentTableId");
                if (StringUtils.isNotBlank(oldParent) && tableIdMap.containsKey(oldParent)) {
                    relation.put("parentTableId", tableIdMap.get(oldParent));
                    // The old relationId is cleared whenever either end is remapped, so the
                    // relation passed to importMetaData below does not carry the ID it had under
                    // the old tables.
                    relation.put("relationId", null);
                }
                String oldChild = relation.getString("childTableId");
                if (StringUtils.isNotBlank(oldChild) && tableIdMap.containsKey(oldChild)) {
                    relation.put("childTableId", tableIdMap.get(oldChild));
                    relation.put("relationId", null);
                }
            }
        }
        // 5. 发布表并更新 ORM 配置
        for (Map.Entry<String, String> entry : tableIdMap.entrySet()) {
            String newTableId = entry.getValue(); // 这是新的表结构ID
            try {
                // 获取新的TableStruct对象
                TableStruct tableStruct = tableStructManager.getTableStruct(newTableId);
                if (tableStruct == null) {
                    log.warn("表结构不存在，跳过发布: {}", newTableId);
                    continue;
                }
                // A result code of 0 counts as published. Any other result is only logged, and the
                // metadata update below still runs for that table.
                ResponseData publishResult = tableStructManager.publishTable(tableStruct,
                        CodeRepositoryUtil.getUserInfoByCode(topUnit, optUser));
                if (publishResult != null && publishResult.getCode() == 0) {
                    log.info("发布表结构成功: {}", newTableId);
                } else {
                    log.warn("发布表结构失败: {}, result: {}", newTableId, publishResult);
                }
                // processedTableJsonMap is keyed by new table ID, matching the values iterated
                // here. Tables whose import returned no pair are absent from both maps.
                JSONObject tableJson = processedTableJsonMap.get(newTableId);
                if (tableJson != null) {
                    // The metadata sent is the rewritten JSON, carrying the new tableId,
                    // serviceId, column references and relations.
                    exchangeManager.importMetaData(topUnit, applicationId, tableJson, optUser);
                    log.info("更新元数据 ORM 配置成功: {}", newTableId);
                }
            } catch (Exception e) {
                log.error("发布表结构或更新元数据失败: {}", newTableId, e);
            }
        }
    }

    private void importModuleData(String localRepoPath, String topUnit, String applicationId,
                                  Map<String, String> moduleIdMap,
                                  Map<String, String> pageIdMap,
                                  Map<String, String> apiIdMap,
                                  Map<String, String> flowCodeMap,
                                  Map<String, String> tableIdMap,
                                  String optUser) throws IOException {
        File modulesDir = new File(localRepoPath, "modules");
        if (!modulesDir.exists() || !modulesDir.isDirectory()) {
            return;
        }

        // Only sub-folders are taken; each was written by exportModuleData under the module's ID.
        File[] moduleDirs = modulesDir.listFiles(File::isDirectory);
        if (moduleDirs == null) {
            return;
        }

        // Every module folder is handled the same way; each page, API and flow takes its moduleId
        // from its own JSON, not from the folder name.
        for (File moduleDir : moduleDirs) {
            // Per module, pages, APIs and flows are imported before the design documents, and
            // their maps grow across all modules.
            importModulePages(moduleDir, topUnit, applicationId, moduleIdMap, pageIdMap, optUser);
            importModuleApis(moduleDir, topUnit, applicationId, moduleIdMap, apiIdMap, optUser);
            importModuleFlows(moduleDir, topUnit, applicationId, moduleIdMap, flowCodeMap, optUser);
            importModuleDesign(moduleDir, moduleIdMap, tableIdMap, optUser);
        }
    }

    /**
     * The module's requirement.md and tableDesign.json, written by exportModuleData, go back into
     * the module; the table ids in the design are those of the imported tables.
     */
    private void importModuleDesign(File moduleDir, Map<String, String> moduleIdMap,
                                    Map<String, String> tableIdMap, String optUser) throws IOException {
        File requirementFile = new File(moduleDir, "requirement.md");
        File tableDesignFile = new File(moduleDir, "tableDesign.json");
        // The folder is named by the module ID in the files; example: folder M1 with moduleIdMap
        // {M1: M2} loads module M2, and with no entry it loads M1.
        ModuleInfo moduleInfo = moduleInfoDao.getObjectById(
                moduleIdMap.getOrDefault(moduleDir.getName(), moduleDir.getName()));
        // && binds tighter than ||, so this returns when the module is missing or when both files
        // are missing.
        if (moduleInfo == null || !requirementFile.exists() && !tableDesignFile.exists()) {
            return;
        }
        // A missing file sets its field to null, so one present file clears the other field on the
        // module.
        moduleInfo.setRequirementDesc(requirementFile.exists() ? Files.readString(requirementFile.toPath()) : null);
        moduleInfo.setTableDesignJson(tableDesignFile.exists()
                ? JSON.parseObject(replaceIds(Files.readString(tableDesignFile.toPath()), tableIdMap)) : null);
        exchangeManager.updateModuleDesignDoc(moduleInfo, optUser);
    }

    private void importModulePages(File moduleDir, String topUnit, String applicationId,
                                   Map<String, String> moduleIdMap,
                                   Map<String, String> pageIdMap,
                                   String optUser) throws IOException {
        File pagesDir = new File(moduleDir, "pages");
        if (!pagesDir.exists()) {
            return;
        }

        File[] pageFiles = pagesDir.listFiles((dir, name) -> name.endsWith(".json"));
        if (pageFiles == null || pageFiles.length == 0) {
            return;
        }

        JSONArray pageArray = new JSONArray();
        for (File pageFile : pageFiles) {
            // Each page file must hold one JSON object; a file that fails to parse throws out of
            // the whole import.
            JSONObject pageJson = JSON.parseObject(Files.readString(pageFile.toPath()));
            // 替换 moduleId
            String oldModuleId = pageJson.getString("moduleId");
            // A moduleId missing from moduleIdMap, including null, is kept as it stands.
            if (moduleIdMap.containsKey(oldModuleId)) {
                pageJson.put("moduleId", moduleIdMap.get(oldModuleId));
            }
            pageArray.add(pageJson);
        }

        // The returned map sends old page IDs to new ones and is merged into the one map shared
        // across modules.
        Map<String, String> result = exchangeManager.importPageDrafts(topUnit, applicationId, pageArray, optUser);
        if (result != null) {
            pageIdMap.putAll(result);
            log.debug("页面映射数量: {}", result.size());
        }
    }

    private void importModuleApis(File moduleDir, String topUnit, String applicationId,
                                  Map<String, String> moduleIdMap,
                                  Map<String, String> apiIdMap,
                                  String optUser) throws IOException {
        File apisDir = new File(moduleDir, "apis");
        if (!apisDir.exists()) {
            return;
        }

        File[] apiFiles = apisDir.listFiles((dir, name) -> name.endsWith(".json"));
        if (apiFiles == null || apiFiles.length == 0) {
            return;
        }

        JSONArray apiArray = new JSONArray();
        for (File apiFile : apiFiles) {
            JSONObject apiJson = JSON.parseObject(Files.readString(apiFile.toPath()));
            // 替换 moduleId
            String oldModuleId = apiJson.getString("moduleId");
            // Same rule as for pages: the moduleId is replaced only when it is a key of
            // moduleIdMap.
            if (moduleIdMap.containsKey(oldModuleId)) {
                apiJson.put("moduleId", moduleIdMap.get(oldModuleId));
            }
            apiArray.add(apiJson);
        }

        // Entries from each module go into the one apiIdMap; a repeated old ID keeps the value
        // from the later module.
        Map<String, String> result = exchangeManager.importOptApiDrafts(topUnit, applicationId, apiArray, optUser);
        if (result != null) {
            apiIdMap.putAll(result);
            log.debug("接口映射数量: {}", result.size());
        }
    }

    private void importModuleFlows(File moduleDir, String topUnit, String applicationId,
                                   Map<String, String> moduleIdMap,
                                   Map<String, String> flowCodeMap,
                                   String optUser) throws IOException {
        File flowsDir = new File(moduleDir, "flows");
        if (!flowsDir.exists()) {
            return;
        }

        File[] flowFiles = flowsDir.listFiles((dir, name) -> name.endsWith(".json"));
        if (flowFiles == null || flowFiles.length == 0) {
            return;
        }

        JSONArray flowArray = new JSONArray();
        for (File flowFile : flowFiles) {
            JSONObject flowJson = JSON.parseObject(Files.readString(flowFile.toPath()));
            // 替换 moduleId
            String oldModuleId = flowJson.getString("moduleId");
            if (moduleIdMap.containsKey(oldModuleId)) {
                flowJson.put("moduleId", moduleIdMap.get(oldModuleId));
            }
            flowArray.add(flowJson);
        }

        // The returned keys and values are added as they come into flowCodeMap, which the final
        // rewrite uses for flow references.
        Map<String, String> result = exchangeManager.importFlowDefines(topUnit, applicationId, flowArray, optUser);
        if (result != null) {
            flowCodeMap.putAll(result);
            log.debug("流程映射数量: {}", result.size());
        }
    }

    private Map<String, String> importFileFolders(String localRepoPath, String topUnit,
                                                  String applicationId, String optUser) throws IOException {
        Map<String, String> folderIdMap = new HashMap<>();
        File fileFoldersFile = new File(localRepoPath, "files" + File.separator + "fileFolders.json");
        if (!fileFoldersFile.exists()) {
            return folderIdMap;
        }

        JSONArray fileFoldersArray = JSON.parseArray(Files.readString(fileFoldersFile.toPath()));
        if (fileFoldersArray == null || fileFoldersArray.isEmpty()) {
            return folderIdMap;
        }

        // 第一轮：按文件夹ID建立索引
        Map<String, JSONObject> folderMap = new LinkedHashMap<>();
        for (int i = 0; i < fileFoldersArray.size(); i++) {
            JSONObject f = fileFoldersArray.getJSONObject(i);
            folderMap.put(f.getString("folderId"), f);
        }

        // 第二轮：按照父子关系排序文件夹（保证父文件夹先创建）
        List<JSONObject> sortedFolders = topologicalSortFolders(folderMap);

        // 第三轮：按顺序创建文件夹
        for (JSONObject folderJson : sortedFolders) {
            String oldFolderId = folderJson.getString("folderId");
            // importFileFolder looks up the parent in folderIdMap, so this loop depends on the
            // sorted order putting parents first.
            String newFolderId = importFileFolder(topUnit, applicationId, folderJson, folderIdMap, optUser);
            // A folder whose import failed, or that has no folderId, gets no mapping, so its
            // children keep the old parent ID.
            if (StringUtils.isNotBlank(oldFolderId) && StringUtils.isNotBlank(newFolderId)) {
                folderIdMap.put(oldFolderId, newFolderId);
                log.debug("文件夹ID映射: {} -> {}", oldFolderId, newFolderId);
            }
        }

        log.info("文件夹映射数量: {}", folderIdMap.size());
        return folderIdMap;
    }

    /**
     * 对文件夹进行拓扑排序，确保父文件夹先于子文件夹创建
     */
    private List<JSONObject> topologicalSortFolders(Map<String, JSONObject> folderMap) {
        List<JSONObject> result = new ArrayList<>();
        Set<String> visited = new HashSet<>();

        // Folders listed as C (parent B), B (parent A), A (no parent) come out as A, B, C.
        for (String folderId : folderMap.keySet()) {
            // Each folder is visited once; folders already added through a child's parent chain
            // are skipped.
            visitFolder(folderId, folderMap, visited, result);
        }

        return result;
    }

    private void visitFolder(String folderId, Map<String, JSONObject> folderMap,
                             Set<String> visited, List<JSONObject> result) {
        // A folder ID missing from the map, such as a parent outside the export, is skipped. Its
        // child then keeps its old parentFolder value.
        if (visited.contains(folderId) || !folderMap.containsKey(folderId)) {
            return;
        }

        // A folder is marked visited before its parent is visited, so a cycle in parentFolder ends
        // the recursion. With A and B naming each other as parent, starting at A gives the order
        // B, A: B is created before its parent and keeps its old parentFolder.
        visited.add(folderId);

        JSONObject folder = folderMap.get(folderId);
        String parentFolder = folder.getString("parentFolder");

        // 先访问父文件夹
        if (StringUtils.isNotBlank(parentFolder)) {
            visitFolder(parentFolder, folderMap, visited, result);
        }

        // 然后添加当前文件夹
        result.add(folder);
    }

    private Map<String, String> importFiles(String localRepoPath, String topUnit,
                                            String applicationId,
                                            Map<String, String> folderIdMap,
                                            String optUser) throws IOException {
        Map<String, String> fileIdMap = new HashMap<>();
        File fileListFile = new File(localRepoPath, "files" + File.separator + "fileList.json");
        if (!fileListFile.exists()) {
            return fileIdMap;
        }

        JSONArray fileListArray = JSON.parseArray(Files.readString(fileListFile.toPath()));
        if (fileListArray == null || fileListArray.isEmpty()) {
            return fileIdMap;
        }

        // The content files, named <fileMd5>.dat by createApplicationVersion, are read from this
        // folder.
        String filesDir = localRepoPath + File.separator + "files" + File.separator + "folder";
        Path filesDirPath = Path.of(filesDir).toAbsolutePath().normalize();
        for (int i = 0; i < fileListArray.size(); i++) {
            JSONObject fileJson = fileListArray.getJSONObject(i);
            String oldFileId = fileJson.getString("fileId");
            String oldFolderId = fileJson.getString("folderId");
            // 替换 folderId
            if (StringUtils.isNotBlank(oldFolderId) && folderIdMap.containsKey(oldFolderId)) {
                fileJson.put("folderId", folderIdMap.get(oldFolderId));
            }

            // 获取文件内容
            String fileMd5 = fileJson.getString("fileMd5");
            // Content is looked up by MD5 under files/folder. A name that resolves outside that
            // directory, for example one containing "..", gives null content. A missing fileMd5
            // becomes the name null.dat.
            Path contentPath = filesDirPath.resolve(fileMd5 + ".dat").normalize();
            File fileContent = contentPath.startsWith(filesDirPath) ? contentPath.toFile() : null;

            String newFileId = importFile(topUnit, applicationId, fileJson, fileContent, optUser);
            // Both IDs must be non-blank for a mapping; a failed or skipped file leaves references
            // to its old ID unchanged.
            if (StringUtils.isNotBlank(oldFileId) && StringUtils.isNotBlank(newFileId)) {
                fileIdMap.put(oldFileId, newFileId);
                log.debug("文件ID映射: {} -> {}", oldFileId, newFileId);
            }
        }

        log.info("文件映射数量: {}", fileIdMap.size());
        return fileIdMap;
    }

    /**
     * 构建临时仓库路径（格式：临时目录/ver_{应用ID}_{时间戳}）
     */
    private String buildTempRepoPath(ApplicationInfo applicationInfo) {
        String tempBaseDir = SystemTempFileUtils.getTempDirectory();
        // Example: application app1 gives <temp>/ver_app1_<millis>; the millisecond time keeps
        // repeated exports apart.
        String tempDir = tempBaseDir + File.separator + "ver_" + applicationInfo.getApplicationId() + "_"
                + DatetimeOpt.currentUtilDate().getTime();
        FileSystemOpt.createDirect(tempDir);
        return tempDir;
    }

    /**
     * 导出模块数据
     *
     * @param tempDir      临时目录路径
     * @param moduleInfo   功能模块
     * @param isPublished  是否导出已发布的数据
     */
    private void exportModuleData(String tempDir, ModuleInfo moduleInfo, boolean isPublished) throws Exception {
        String moduleId = moduleInfo.getModuleId();
        // The folder name is the module's ID, which importModuleDesign later looks up in
        // moduleIdMap.
        String modulesDir = tempDir + File.separator + "modules" + File.separator + moduleId;
        FileSystemOpt.createDirect(modulesDir);
        saveStringToFile(moduleInfo.getRequirementDesc(), modulesDir
                + File.separator + "requirement.md");
        saveJsonToFile(moduleInfo.getTableDesignJson(), modulesDir
                + File.separator + "tableDesign.json");
        // flowContext.json is written only when the export is non-empty.
        JSONObject flowContext = exchangeManager.exportFlowContextDefines(moduleId);
        if (flowContext != null && !flowContext.isEmpty()) {
            saveJsonToFile(flowContext, modulesDir + File.separator + "flowContext.json");
        }
        // 2. 页面（已发布时从 PageDefine 导出，否则导出草稿）
        JSONArray pageDrafts = isPublished
                ? exchangeManager.exportPageDefinesByModule(moduleId)
                : exchangeManager.exportPageDraftsByModule(moduleId);
        if (pageDrafts != null && !pageDrafts.isEmpty()) {
            for (Object obj : pageDrafts) {
                if (obj instanceof JSONObject pageJson) {
                    String pageId = pageJson.getString("pageId");
                    // Files are named by pageId, so two pages with the same ID leave only the last
                    // one on disk.
                    String fileName = pageId + ".json";
                    saveJsonToFile(pageJson, modulesDir + File.separator + "pages" + File.separator + fileName);
                }
            }
        }
        // 3. 接口（已发布时从 OptApi 导出，否则导出草稿）
        JSONArray apiDrafts = isPublished
                ? exchangeManager.exportOptApiInfosByModule(moduleId)
                : exchangeManager.exportOptApiDraftsByModule(moduleId);
        if (apiDrafts != null && !apiDrafts.isEmpty()) {
            for (Object obj : apiDrafts) {
                if (obj instanceof JSONObject apiJson) {
                    // API files are named by optApiId and flow files by flowCode; the importer
                    // reads every .json file whatever its name.
                    String apiId = apiJson.getString("optApiId");
                    String fileName = apiId + ".json";
                    saveJsonToFile(apiJson, modulesDir + File.separator + "apis" + File.separator + fileName);
                }
            }
        }
        // 4. 流程定义（已发布时导出最新版本，否则导出草稿）
        JSONArray flowDrafts = isPublished
                ? exchangeManager.exportFlowLastVersion(moduleId)
                : exchangeManager.exportFlowDrafts(moduleId);
        if (flowDrafts != null && !flowDrafts.isEmpty()) {
            for (Object obj : flowDrafts) {
                if (obj instanceof JSONObject flowJson) {
                    String flowCode = flowJson.getString("flowCode");
                    String fileName = flowCode + ".json";
                    saveJsonToFile(flowJson, modulesDir + File.separator + "flows" + File.separator + fileName);
                }
            }
        }
    }

    /**
     * 将 Git 仓库的文件复制到临时目录（排除 .git 目录）
     */
    private void copyRepoFilesToTemp(String repoDir, String tempDir) throws IOException {
        Path sourcePath = Paths.get(repoDir);
        Path targetPath = Paths.get(tempDir);
        // The walk includes the repository root itself, whose relative path is empty, so its
        // target is tempDir, which already exists.
        try (Stream<Path> walk = Files.walk(sourcePath)) {
            // The filter works on path text, so any directory named .git, at any depth, is skipped
            // together with everything under it.
            walk.filter(path -> !path.toString().contains(File.separator + ".git" + File.separator))
                    .filter(path -> !path.toString().endsWith(File.separator + ".git"))
                    .forEach(source -> {
                        try {
                            // Example: repo/modules/M1/pages/p.json becomes
                            // tempDir/modules/M1/pages/p.json.
                            Path target = targetPath.resolve(sourcePath.relativize(source));
                            if (Files.isDirectory(source)) {
                                Files.createDirectories(target);
                            } else {
                                Files.copy(source, target, StandardCopyOption.REPLACE_EXISTING);
                            }
                        } catch (IOException e) {
                            log.error("复制文件失败: {}", source, e);
                            // The lambda cannot throw IOException, so it is wrapped; the first
                            // failure stops the whole copy.
                            throw new RuntimeException("复制文件失败: " + e.getMessage(), e);
                        }
                    });
        }
    }

    /**
     * 导入单个文件夹（每次都创建新的文件夹）
     *
     * @param topUnit      租户代码
     * @param applicationId 应用ID
     * @param folderJson   文件夹JSON对象
     * @param folderIdMap  文件夹ID映射（旧ID -> 新ID）
     * @param optUser      操作用户
     * @return 新的文件夹ID
     */
    private String importFileFolder(String topUnit, String applicationId,
                                    JSONObject folderJson, Map<String, String> folderIdMap, String optUser) {
        try {
            // 保存原始值
            String oldFolderId = folderJson.getString("folderId");
            String oldParentFolder = folderJson.getString("parentFolder");

            // 转换为 FileFolderInfo，并设置新的 libraryId
            FileFolderInfo newFolder = folderJson.to(FileFolderInfo.class);
            // A fresh ID makes every import save the folder as a new row; it is read back after the
            // save.
            newFolder.setFolderId(UuidOpt.getUuidAsString22());
            // The folder is placed in the target application's library, whatever library it had in
            // the files.
            newFolder.setLibraryId(applicationId);
            newFolder.setCreator(optUser);
            newFolder.setCreateTime(DatetimeOpt.currentUtilDate());

            // 替换 parentFolder ID
            if (StringUtils.isNotBlank(oldParentFolder) && folderIdMap.containsKey(oldParentFolder)) {
                newFolder.setParentFolder(folderIdMap.get(oldParentFolder));
                log.debug("替换文件夹的 parentFolder: {} -> {}", oldParentFolder, folderIdMap.get(oldParentFolder));
            }

            // 创建新文件夹
            fileFolderInfoDao.saveNewObject(newFolder);
            log.info("导入文件夹成功: {} -> {}", oldFolderId, newFolder.getFolderId());
            return newFolder.getFolderId();
        } catch (Exception e) {
            log.error("导入文件夹失败: {}", folderJson.getString("folderId"), e);
            // On failure the folder gets no mapping. Its children then keep the old parentFolder,
            // and its files keep the old folderId.
            return null;
        }
    }

    /**
     * 导入单个文件
     *
     * @param topUnit     租户代码
     * @param applicationId 应用ID
     * @param fileJson    文件JSON对象
     * @param fileContent 文件内容
     * @param optUser     操作用户
     * @return 新的文件ID
     */
    private String importFile(String topUnit, String applicationId,
                              JSONObject fileJson, File fileContent, String optUser) {
        try {
            // 保存原始值
            String oldFileId = fileJson.getString("fileId");
            String fileMd5 = fileJson.getString("fileMd5");
            String fileFolderId = fileJson.getString("folderId");
            // 先替换 libraryId 为新的 applicationId，然后转换为 FileInfo
            fileJson.put("libraryId", applicationId);
            fileJson.put("topUnit", topUnit);

            // Converted after the two puts so that the FileInfo carries the target library and top
            // unit.
            FileInfo newFile = fileJson.to(FileInfo.class);
            // 检查文件是否已存在（通过 fileMd5、libraryId 和 folderId 查询）
            if (StringUtils.isNotBlank(fileMd5)) {
                Map<String, Object> queryParams = new HashMap<>();
                queryParams.put("libraryId", applicationId);
                queryParams.put("fileMd5", fileMd5);
                queryParams.put("folderId", fileFolderId);
                List<FileInfo> existingFiles = fileInfoDao.listObjectsByProperties(queryParams);
                // A file with the same MD5 in the same library and folder is reused, and its ID
                // becomes the mapping target. The content on disk is not read, and the stored file
                // is not replaced.
                if (existingFiles != null && !existingFiles.isEmpty()) {
                    FileInfo existingFile = existingFiles.get(0);
                    String existingFileId = existingFile.getFileId();
                    log.info("文件已存在，使用已有文件ID: {} -> {} (MD5: {})", oldFileId, existingFileId, fileMd5);

                    return existingFileId;
                }
            }
            // 文件不存在，创建新文件
            newFile.setFileId(null);
            // 更新创建者信息
            newFile.setFileOwner(optUser);
            newFile.setCreateTime(DatetimeOpt.currentUtilDate());
            // 保存文件内容
            if (fileContent != null && fileContent.exists()) {
                try (InputStream inputStream = Files.newInputStream(fileContent.toPath())) {
                    // The ID returned by saveFile becomes the mapping target for the old file ID.
                    String newFileId = fileInfoOpt.saveFile(newFile, inputStream);
                    log.info("导入新文件成功: {} -> {} (MD5: {})", oldFileId, newFileId, fileMd5);
                    return newFileId;
                }
            } else {
                log.warn("文件内容不存在: {} (MD5: {})", oldFileId, fileMd5);
            }
            // Without content on disk no file is created and null is returned, so importFiles
            // records no mapping for the old ID.
            return null;
        } catch (Exception e) {
            log.error("导入文件失败", e);
            return null;
        }
    }
}
