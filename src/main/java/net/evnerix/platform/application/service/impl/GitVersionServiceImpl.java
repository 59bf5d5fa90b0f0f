/*
 * Keeps the version history of single design objects in an application's local Git repository.
 * Each public method first fills in the module ID when it is blank. It then derives the repository
 * file path and stores it back on the query, loads the owning application, and hands the work to
 * GitRepoManager for history, content at a commit, diff, rollback or commit. Committing exports
 * the object's current state from the database, either from its module's draft export or from the
 * module record itself, writes it under the derived path and commits that single file. Every
 * result is a fresh GitObjectVersion seeded with the query's identifying fields.
 */
package net.evnerix.platform.application.service.impl;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;
import com.alibaba.fastjson2.JSONWriter;
import com.centit.support.common.ObjectException;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import net.evnerix.platform.application.dao.ApplicationInfoDao;
import net.evnerix.platform.application.dao.ModuleInfoDao;
import net.evnerix.platform.application.po.ApplicationInfo;
import net.evnerix.platform.application.po.ModuleInfo;
import net.evnerix.platform.application.service.ExchangeManager;
import net.evnerix.platform.application.service.GitRepoManager;
import net.evnerix.platform.application.service.GitVersionService;
import net.evnerix.platform.application.vo.GitObjectVersion;
import net.evnerix.platform.dde.dao.OptApiDraftDao;
import net.evnerix.platform.dde.po.OptApiDraft;
import net.evnerix.platform.framework.common.I18nSupport;
import net.evnerix.platform.page.dao.PageDraftDao;
import net.evnerix.platform.page.po.PageDraft;
import net.evnerix.platform.workflow.dao.FlowInfoDao;
import net.evnerix.platform.workflow.po.FlowInfo;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Git版本管理服务实现类
 * <p>
 * 基于 GitRepoManager 封装层实现 Git 版本追溯、回滚、提交和差异分析功能。
 * </p>
 */
@Service
public class GitVersionServiceImpl implements GitVersionService {

    @Autowired
    private GitRepoManager gitRepoManager;

    @Autowired
    private ApplicationInfoDao applicationInfoDao;

    @Autowired
    private PageDraftDao pageDraftDao;

    @Autowired
    private OptApiDraftDao optApiDraftDao;

    @Autowired
    private FlowInfoDao flowInfoDao;

    @Autowired
    private ExchangeManager exchangeManager;

    @Autowired
    private ModuleInfoDao moduleInfoDao;

    @Override
    public List<GitObjectVersion> getObjectHistory(GitObjectVersion query, int maxCount) throws Exception {
        // Runs before resolveFilePath, so the module ID looked up from the draft record is already
        // on the query when the path is derived.
        resolveModuleId(query);
        String filePath = query.resolveFilePath();
        // The derived path is written back onto the query so that copyQueryFields carries it into
        // every returned version object.
        query.setFilePath(filePath);
        // Throws ObjectException when no application has this ID, before any Git access.
        ApplicationInfo app = getApplicationInfo(query.getApplicationId());

        // 使用 GitRepoManager 获取文件历史
        JSONArray commits = gitRepoManager.getFileHistory(app, filePath, maxCount);

        // 将 JSONArray 转换为 List<GitObjectVersion>
        return toVersionList(commits, query);
    }

    @Override
    public GitObjectVersion getObjectContentAtVersion(GitObjectVersion query) throws Exception {
        resolveModuleId(query);
        String filePath = query.resolveFilePath();
        query.setFilePath(filePath);

        // A commit ID is required here; a null or blank one fails before the application is loaded
        // or the repository is touched.
        if (StringUtils.isBlank(query.getCommitId())) {
            throw new ObjectException(I18nSupport.getMessage("error.611.data_invalid"));
        }

        ApplicationInfo app = getApplicationInfo(query.getApplicationId());

        // 使用 GitRepoManager 获取指定版本的文件内容
        String content = gitRepoManager.getFileContentAtCommit(app, filePath, query.getCommitId());
        // Null content means the file did not exist at that commit; the commit ID and path are
        // passed as message arguments.
        if (content == null) {
            throw new ObjectException(I18nSupport.getMessage("error.git.file_not_in_commit",
                query.getCommitId(), filePath));
        }

        GitObjectVersion result = copyQueryFields(query);
        result.setContent(content);
        return result;
    }

    @Override
    public String diffObjectVersions(GitObjectVersion query, String commitId1, String commitId2) throws Exception {
        resolveModuleId(query);
        String filePath = query.resolveFilePath();
        query.setFilePath(filePath);
        ApplicationInfo app = getApplicationInfo(query.getApplicationId());
        // Both commit IDs go to GitRepoManager unchecked, and its diff text is returned as is.
        return gitRepoManager.getFileDiff(app, filePath, commitId1, commitId2);
    }

    @Override
    public GitObjectVersion rollbackObjectToVersion(GitObjectVersion query) throws Exception {
        resolveModuleId(query);
        String filePath = query.resolveFilePath();
        query.setFilePath(filePath);

        // Rollback needs a target commit; null or blank fails before any repository work.
        if (StringUtils.isBlank(query.getCommitId())) {
            throw new ObjectException(I18nSupport.getMessage("error.611.data_invalid"));
        }

        ApplicationInfo app = getApplicationInfo(query.getApplicationId());

        // 构建提交消息
        String commitMessage = StringUtils.isBlank(query.getVersionMemo())
            ? "Rollback " + filePath + " to " + query.getCommitId().substring(
                0, Math.min(7, query.getCommitId().length()))
            : query.getVersionMemo();
        // 追加创建人信息
        if (StringUtils.isNotBlank(query.getCreator())) {
            // Without a memo the message defaults to the path plus at most seven characters of the
            // commit ID, and Math.min keeps shorter IDs from overflowing substring. For example,
            // path "m1/page.json", commit "a1b2c3d4e5" and creator "u01" give "[u01] Rollback
            // m1/page.json to a1b2c3d".
            commitMessage = "[" + query.getCreator() + "] " + commitMessage;
        }

        // 使用 GitRepoManager 回滚文件
        JSONObject rollbackResult = gitRepoManager.rollbackFile(
            app, filePath, query.getCommitId(), commitMessage);

        // 构建返回的版本信息
        GitObjectVersion result = copyQueryFields(query);
        // These values describe the new commit that rollbackFile created, not the target commit,
        // so the returned version points at the new head; the memo is taken from the result's
        // message rather than the locally built one.
        result.setCommitId(rollbackResult.getString("newCommitId"));
        result.setShortCommitId(rollbackResult.getString("shortCommitId"));
        result.setVersionMemo(rollbackResult.getString("message"));
        result.setCreateTime(rollbackResult.getDate("time"));
        result.setFilePath(filePath);
        return result;
    }

    @Override
    public GitObjectVersion commitObjectVersion(GitObjectVersion query) throws Exception {
        resolveModuleId(query);
        String filePath = query.resolveFilePath();
        query.setFilePath(filePath);
        ApplicationInfo app = getApplicationInfo(query.getApplicationId());

        // 导出对象当前内容
        String content = exportObjectContent(query);
        // Null covers a missing draft, a missing module, a blank requirement text for type D or an
        // absent table design for type T; all of them fail with data_not_found.
        if (content == null) {
            throw new ObjectException(I18nSupport.getMessage("error.604.data_not_found"));
        }

        // 将内容写入本地 Git 仓库
        String localRepoPath = gitRepoManager.buildLocalRepoPath(app);
        // The path is resolved against the local repository root; missing parent directories are
        // created, and writeString replaces any existing file content before the commit.
        Path absPath = Paths.get(localRepoPath, filePath);
        Files.createDirectories(absPath.getParent());
        Files.writeString(absPath, content, StandardCharsets.UTF_8);

        // 构建提交消息
        String commitMessage = StringUtils.isBlank(query.getVersionMemo())
            ? "Save " + filePath : query.getVersionMemo();
        // 追加创建人信息
        if (StringUtils.isNotBlank(query.getCreator())) {
            // Same creator prefix as rollback; without a memo the message is "Save " plus the
            // path, e.g. "[u01] Save m1/page.json".
            commitMessage = "[" + query.getCreator() + "] " + commitMessage;
        }

        // 使用 GitRepoManager 创建提交
        JSONObject commitResult = gitRepoManager.createCommit(app,
            List.of(filePath), commitMessage);

        // 构建返回的版本信息
        GitObjectVersion result = copyQueryFields(query);
        // Unlike rollback, the returned memo is the locally built message, creator prefix
        // included.
        result.setCommitId(commitResult.getString("commitId"));
        result.setShortCommitId(commitResult.getString("shortCommitId"));
        result.setVersionMemo(commitMessage);
        result.setCreateTime(commitResult.getDate("time"));
        result.setFilePath(filePath);
        return result;
    }

    // ==================== 私有辅助方法 ====================

    /**
     * 按对象类型从数据库查询并解析moduleId。
     * 模块级对象（D/T）不在此处解析，其他对象则从数据库查询。
     */
    private void resolveModuleId(GitObjectVersion query) {
        // A module ID already on the query is kept as is, and no database lookup happens.
        if (StringUtils.isNotBlank(query.getModuleId())) {
            return;
        }
        // For D and T the object ID doubles as the module ID later in exportObjectContent, so
        // nothing is looked up here.
        if ("D".equals(query.getObjectType()) || "T".equals(query.getObjectType())) {
            // 模块级对象，moduleId保持为空，导出时以objectId作为moduleId
        } else {
            // P/I/W 类型按对象ID从数据库查询moduleId
            String moduleId = switch (query.getObjectType()) {
                case "P" -> {
                    PageDraft page = pageDraftDao.getObjectById(query.getObjectId());
                    if (page == null) {
                        throw new ObjectException(I18nSupport.getMessage("error.604.data_not_found"));
                    }
                    yield page.getModuleId();
                }
                case "I" -> {
                    OptApiDraft api = optApiDraftDao.getObjectById(query.getObjectId());
                    if (api == null) {
                        throw new ObjectException(I18nSupport.getMessage("error.604.data_not_found"));
                    }
                    yield api.getModuleId();
                }
                case "W" -> {
                    FlowInfo flow = flowInfoDao.getFlowDefineById(query.getObjectId(), 0);
                    if (flow == null) {
                        throw new ObjectException(I18nSupport.getMessage("error.604.data_not_found"));
                    }
                    yield flow.getModuleId();
                }
                // Any other type is rejected; a null object type never gets this far, because
                // switching on a null String throws NullPointerException first.
                default -> throw new IllegalArgumentException("不支持的对象类型: " + query.getObjectType());
            };
            query.setModuleId(moduleId);
        }
    }

    /**
     * 获取并校验应用信息
     */
    private ApplicationInfo getApplicationInfo(String applicationId) {
        ApplicationInfo app = applicationInfoDao.getObjectById(applicationId);
        if (app == null) {
            throw new ObjectException(I18nSupport.getMessage("error.604.application_not_found"));
        }
        return app;
    }

    /**
     * 将JSONArray格式的提交历史转为List&lt;GitObjectVersion&gt;
     */
    private List<GitObjectVersion> toVersionList(JSONArray commits, GitObjectVersion query) {
        List<GitObjectVersion> list = new ArrayList<>();
        // A null history gives an empty list; entries that are not JSON objects are skipped
        // without error.
        if (commits == null) return list;
        for (Object item : commits) {
            if (item instanceof JSONObject obj) {
                GitObjectVersion v = copyQueryFields(query);
                v.setCommitId(obj.getString("commitId"));
                v.setShortCommitId(obj.getString("shortCommitId"));
                v.setVersionMemo(obj.getString("message"));
                // The creator of each listed version is the Git commit author, not the creator
                // field of the query.
                v.setCreator(obj.getString("author"));
                v.setCreateTime(obj.getDate("time"));
                list.add(v);
            }
        }
        return list;
    }

    /**
     * 复制查询对象的基本字段到新对象
     */
    private GitObjectVersion copyQueryFields(GitObjectVersion query) {
        // Only identity fields are copied; commit ID, content, memo, creator and time stay unset
        // for the caller to fill.
        GitObjectVersion v = new GitObjectVersion();
        v.setApplicationId(query.getApplicationId());
        v.setModuleId(query.getModuleId());
        v.setObjectType(query.getObjectType());
        v.setObjectId(query.getObjectId());
        v.setFilePath(query.getFilePath());
        v.setTopUnit(query.getTopUnit());
        return v;
    }

    /**
     * 导出指定对象的当前内容
     *
     * @param query 版本查询对象
     * @return 导出的JSON内容字符串，未找到返回null
     */
    private String exportObjectContent(GitObjectVersion query) {
        // moduleId为空时以objectId代替
        String moduleId = StringUtils.isNotBlank(query.getModuleId())
            ? query.getModuleId() : query.getObjectId();

        JSONArray array = switch (query.getObjectType()) {
            case "P" -> exchangeManager.exportPageDraftsByModule(moduleId);
            case "I" -> exchangeManager.exportOptApiDraftsByModule(moduleId);
            case "W" -> exchangeManager.exportFlowDrafts(moduleId);
            default -> null;
        };
        if (array == null) {
            // 模块级对象（如接口文档D），导出模块级内容
            return exportModuleLevelContent(query, moduleId);
        }

        // 在JSONArray中查找匹配objectId的元素
        String idField = switch (query.getObjectType()) {
            // Key compared with the object ID. For type W, for example, each exported flow's
            // flowCode is checked.
            case "P" -> "pageId";
            case "I" -> "optApiId";
            case "W" -> "flowCode";
            default -> null;
        };
        // The first matching element is serialized and returned; when none matches, the result is
        // null.
        for (Object item : array) {
            if (item instanceof JSONObject obj) {
                // The object ID must be non-null, or this comparison throws.
                if (query.getObjectId().equals(obj.getString(idField))) {
                    return obj.toJSONString();
                }
            }
        }
        return null;
    }

    /**
     * 导出模块级内容：D 为模块的需求文档（requirement.md），T 为表设计（tableDesign.json），与版本导出写入的内容相同。
     *
     * @param query    版本查询对象
     * @param moduleId 模块ID
     * @return 导出内容，模块或内容不存在时为null
     */
    private String exportModuleLevelContent(GitObjectVersion query, String moduleId) {
        // For D and T the module ID is normally the object ID substituted above, so the object ID
        // names the module itself.
        ModuleInfo module = moduleInfoDao.getObjectById(moduleId);
        if (module == null) {
            return null;
        }
        return switch (query.getObjectType()) {
            // A blank requirement text counts as no content rather than an empty file.
            case "D" -> StringUtils.isBlank(module.getRequirementDesc()) ? null : module.getRequirementDesc();
            // The table design is serialized pretty-printed, so the committed file holds formatted
            // JSON rather than one long line.
            case "T" -> module.getTableDesignJson() == null ? null
                : JSON.toJSONString(module.getTableDesignJson(), JSONWriter.Feature.PrettyFormat);
            default -> null;
        };
    }
}
