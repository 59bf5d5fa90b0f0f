/*
 * Keeps one local Git repository per application and runs JGit commands on it. The repository sits
 * under the configured repository directory, in a folder named by the application id. The commands
 * commit copied files, list history and diffs, read and restore single files, reset to a commit,
 * pull, push, and zip the repository for storage. Most public methods validate the application,
 * require the .git folder, open the repository with try-with-resources, and log and rethrow
 * failures wrapped in a RuntimeException. Remote settings come from the application's JSON git
 * config, parsed into GitConfigInfo, which supplies branch names, the remote name and credentials.
 * Before every pull or push the remote URL and fetch rule are rewritten into the repository
 * config.
 */
package net.evnerix.platform.application.service.impl;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;
import com.centit.support.algorithm.StringBaseOpt;
import com.centit.support.algorithm.ZipCompressor;
import com.centit.support.file.FileSystemOpt;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import lombok.Data;
import net.evnerix.platform.application.po.ApplicationInfo;
import net.evnerix.platform.application.service.GitRepoManager;
import net.evnerix.platform.config.ApplicationProperties;
import net.evnerix.platform.file.po.FileInfo;
import net.evnerix.platform.file.service.FileInfoOpt;
import net.evnerix.platform.file.utils.SystemTempFileUtils;

import org.eclipse.jgit.api.AddCommand;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.PullCommand;
import org.eclipse.jgit.api.PullResult;
import org.eclipse.jgit.api.PushCommand;
import org.eclipse.jgit.api.ResetCommand;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.jgit.diff.DiffEntry;
import org.eclipse.jgit.lib.Constants;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.ObjectReader;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.lib.StoredConfig;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevWalk;
import org.eclipse.jgit.transport.CredentialsProvider;
import org.eclipse.jgit.transport.PushResult;
import org.eclipse.jgit.transport.RefSpec;
import org.eclipse.jgit.transport.RemoteRefUpdate;
import org.eclipse.jgit.transport.UsernamePasswordCredentialsProvider;
import org.eclipse.jgit.treewalk.CanonicalTreeParser;
import org.eclipse.jgit.treewalk.TreeWalk;
import org.eclipse.jgit.treewalk.filter.PathFilter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.Assert;

/**
 * Git仓库管理实现类
 *
 */
@Service("gitRepoManager")
public class GitRepoManagerImpl implements GitRepoManager {

    /**
     * Git配置信息内部类
     */
    @Data
    private static class GitConfigInfo {
        /** Git仓库类型：gitlab/github */
        private String gitType;
        
        /** 远程仓库URL */
        private String gitUrl;
        
        /** 认证令牌：GitLab PAT 或 GitHub Token */
        private String gitToken;
        
        /** 本地分支名称，默认：master */
        private String localBranch = DEFAULT_BRANCH;
        
        /** 远程分支名称，默认：master */
        private String remoteBranch = DEFAULT_BRANCH;
        
        /**
         * 检查是否配置了远程仓库信息
         */
        public boolean hasRemoteConfig() {
            // A remote counts as configured only when both the URL and the token are non-empty.
            // gitType is not checked here, so a URL and token with a type other than gitlab or
            // github pass, while getCredentialsProvider then returns null.
            return !StringBaseOpt.isNvl(gitUrl) && !StringBaseOpt.isNvl(gitToken);
        }
        
        /**
         * 判断是否为GitLab
         */
        public boolean isGitLab() {
            return "gitlab".equalsIgnoreCase(gitType);
        }
        
        /**
         * 判断是否为GitHub
         */
        public boolean isGitHub() {
            return "github".equalsIgnoreCase(gitType);
        }
        
        /**
         * 获取认证提供者
         */
        public CredentialsProvider getCredentialsProvider() {
            // The token is always sent as the password and only the user name depends on the type:
            // oauth2 for GitLab, token for GitHub. The comparison ignores case, so "GitHub" or
            // "GITLAB" select the same branches.
            if (isGitLab()) {
                return new UsernamePasswordCredentialsProvider(GITLAB_OAUTH_USER, gitToken);
            } else if (isGitHub()) {
                return new UsernamePasswordCredentialsProvider(GITHUB_TOKEN_USER, gitToken);
            }
            // Reached for an empty or unrecognised gitType. Callers pass this null provider
            // straight to the pull and push commands.
            return null;
        }
        
        /**
         * 获取远程仓库名称
         */
        public String getRemoteName() {
            // GitHub repositories use a remote named github; every other type, including none,
            // uses origin. configureRemote writes the URL under this name, so changing the type
            // later leaves the earlier remote entry in the config.
            return isGitHub() ? REMOTE_GITHUB : REMOTE_ORIGIN;
        }
    }

    // Git操作常量
    private static final Logger log = LoggerFactory.getLogger(GitRepoManagerImpl.class);
    /**
     * Used for both the local and the remote branch when the git config leaves them unset or is
     * empty.
     */
    private static final String DEFAULT_BRANCH = "master";
    private static final String REMOTE_ORIGIN = "origin";
    private static final String REMOTE_GITHUB = "github";
    private static final String GITLAB_OAUTH_USER = "oauth2";
    private static final String GITHUB_TOKEN_USER = "token";
    /**
     * Prefix of the message createCommit builds when none is given, followed by the path count.
     * For example, three paths give "Batch add files: 3 files".
     */
    private static final String COMMIT_MSG_PREFIX = "Batch add files: ";

    /**
     * Supplies the repository root (repoDir) used by every path and the home directory used by
     * getRelativePath. validateApplicationInfo checks it before any path is built.
     */
    private final ApplicationProperties applicationProperties;
    
    /** 缓存已创建的目录路径，避免重复创建 */
    private final Set<String> createdDirectories = ConcurrentHashMap.newKeySet();
    /**
     * Stores the zip produced by cloneLocalRepository and returns its file id. It is
     * field-injected, while the properties arrive through the constructor.
     */
    @Autowired
    private FileInfoOpt fileInfoOpt;

    @Autowired
    public GitRepoManagerImpl(ApplicationProperties applicationProperties) {
        this.applicationProperties = applicationProperties;
    }

    /**
     * Returns at most count commits reachable from HEAD, in the order JGit's log yields them, each
     * converted by commitToJson. Unlike createCommit it never initialises the repository, so a
     * missing .git folder fails before any Git call.
     */
    @Override
    public JSONArray getLocalRepositoryInfo(ApplicationInfo applicationInfo, int count) throws Exception {
        validateApplicationInfo(applicationInfo);
        
        String localRepoPath = buildLocalRepoPath(applicationInfo);
        if (isGitRepositoryInvalid(localRepoPath)) {
            throw new RuntimeException("本地仓库不存在或未初始化");
        }
        
        try (Git git = Git.open(new File(localRepoPath))) {
            JSONArray commitArray = new JSONArray();
            
            Iterable<RevCommit> commits = git.log().setMaxCount(count).call();
            for (RevCommit commit : commits) {
                commitArray.add(commitToJson(commit));
            }
            
            // An empty history is only logged at debug level and returned as an empty array, not
            // treated as an error.
            if (commitArray.isEmpty()) {
                log.debug("暂无提交记录 - applicationId: {}", applicationInfo.getApplicationId());
            }
            
            return commitArray;
        } catch (Exception e) {
            log.error("获取本地仓库信息失败 - applicationId: {}, path: {}", 
                applicationInfo.getApplicationId(), localRepoPath, e);
            throw new RuntimeException("获取本地仓库信息失败: " + e.getMessage(), e);
        }
    }

    /**
     * Copies the given files into the application's repository, stages them and makes one commit
     * on the configured local branch. If the .git folder is missing, the repository is created
     * first.
     */
    @Override
    public JSONObject createCommit(ApplicationInfo applicationInfo, List<String> filePaths, String commitMessage) throws Exception {
        validateApplicationInfo(applicationInfo);
        Assert.notEmpty(filePaths, "文件路径列表不能为空");
        
        GitConfigInfo configInfo = parseGitConfig(applicationInfo.getGitConfig());
        
        // A null or empty message is replaced. The count is of the paths passed in, including any
        // that copyFilesToRepo later skips. For example, two paths, one missing, still give "Batch
        // add files: 2 files".
        if (StringBaseOpt.isNvl(commitMessage)) {
            commitMessage = COMMIT_MSG_PREFIX + filePaths.size() + " files";
        }
        
        String localRepoPath = buildLocalRepoPath(applicationInfo);
        // Committing is the only operation that creates the repository on demand. This lets the
        // first commit for an application start from an empty directory.
        initLocalRepository(localRepoPath);
        
        // success starts false and is set true only after the commit. The timestamp is the call
        // time in milliseconds, not the commit time.
        JSONObject result = new JSONObject();
        result.put("success", false);
        result.put("timestamp", System.currentTimeMillis());
        
        // The branch is switched before the files are copied, so the copies land in that branch's
        // working tree. Staging follows, then the commit. On a new repository with no commit yet,
        // checkoutBranch does nothing and the first commit goes on the branch HEAD names.
        try (Git git = Git.open(new File(localRepoPath))) {
            // 切换到指定分支
            checkoutBranch(git, configInfo.getLocalBranch());
            
            // 批量复制文件到仓库目录
            List<String> relativePaths = copyFilesToRepo(filePaths, localRepoPath);
            
            // 添加文件到Git索引
            addFilesToIndex(git, relativePaths);
            
            // 创建提交
            RevCommit commit = git.commit().setMessage(commitMessage).call();
            
            result.put("success", true);
            result.put("commitId", commit.getName());
            // The short id is the first 7 hex characters of the 40-character commit id. For
            // example, an id starting 3f9a2c1d gives 3f9a2c1.
            result.put("shortCommitId", commit.getName().substring(0, 7));
            result.put("message", commitMessage);
            result.put("files", relativePaths.size());
            result.put("author", commit.getAuthorIdent().getName());
            // getCommitTime is in seconds since the epoch. Multiplying by 1000L (a long, so the
            // int does not overflow) gives the milliseconds Date expects. For example, 1700000000
            // becomes 1700000000000.
            result.put("time", new java.util.Date(commit.getCommitTime() * 1000L));
            result.put("branch", configInfo.getLocalBranch());
            
            log.info("本地提交成功 - commitId: {}, message: {}, files: {}", 
                commit.getName(), commitMessage, relativePaths.size());
            
            return result;
        } catch (Exception e) {
            log.error("Git本地提交失败 - applicationId: {}, files: {}", 
                applicationInfo.getApplicationId(), filePaths, e);
            result.put("error", e.getMessage());
            throw new RuntimeException("Git本地提交失败: " + e.getMessage(), e);
        }
    }
    
    /**
     * Pushes the configured local branch to the configured remote branch. Without forcePush the
     * remote branch is first pulled and merged, so a merge conflict stops the call before anything
     * is sent.
     */
    @Override
    public String pushToRemote(ApplicationInfo applicationInfo, boolean forcePush) throws Exception {
        validateApplicationInfo(applicationInfo);
        
        GitConfigInfo configInfo = parseGitConfig(applicationInfo.getGitConfig());
        // Checked before the repository is opened, so a missing URL or token fails without
        // touching the disk.
        if (!configInfo.hasRemoteConfig()) {
            throw new IllegalStateException("未配置远程仓库信息，无法推送");
        }
        
        String localRepoPath = buildLocalRepoPath(applicationInfo);
        if (isGitRepositoryInvalid(localRepoPath)) {
            throw new RuntimeException("本地仓库不存在，无法推送");
        }
        
        StringBuilder pushMessage = new StringBuilder();
        
        try (Git git = Git.open(new File(localRepoPath))) {
            checkoutBranch(git, configInfo.getLocalBranch());
            performRemotePush(git, configInfo, pushMessage, forcePush);
            
            log.info("远程推送成功 - applicationId: {}, forcePush: {}", 
                applicationInfo.getApplicationId(), forcePush);
        } catch (Exception e) {
            log.error("推送远程仓库失败 - applicationId: {}", 
                applicationInfo.getApplicationId(), e);
            throw new RuntimeException("推送远程仓库失败: " + e.getMessage(), e);
        }
        
        // Returns the report written by handlePushResults: a header line, then one line per remote
        // and one per ref update.
        return pushMessage.toString();
    }
    
    /**
     * 批量复制文件到仓库目录
     * 优化：缓存已创建的目录，避免重复创建
     */
    private List<String> copyFilesToRepo(List<String> filePaths, String localRepoPath) throws IOException {
        // Collects repository-relative paths with forward slashes, in input order, for
        // addFilesToIndex. Skipped inputs leave no entry.
        List<String> relativePaths = new ArrayList<>();
        Set<String> createdDirsInThisOperation = new HashSet<>();
        
        for (String filePath : filePaths) {
            File sourceFile = new File(filePath);
            // A relative path names a file already written into the repository (a single object's
            // commit); it is committed where it is.
            if (!sourceFile.isAbsolute() && new File(localRepoPath, filePath).isFile()) {
                // Backslashes become forward slashes so Git sees one path form. For example,
                // pages\a.json becomes pages/a.json.
                relativePaths.add(filePath.replace("\\", "/"));
                continue;
            }
            // A missing source is logged and skipped instead of failing the batch. Only an
            // entirely empty result fails below.
            if (!sourceFile.exists()) {
                log.warn("源文件不存在，跳过: {}", filePath);
                continue;
            }
            
            String relativePath = getRelativePath(filePath);
            File destFile = new File(localRepoPath, relativePath);
            
            // 优化：避免重复创建目录
            String destDirPath = destFile.getParent();
            // A directory is created when the shared cache lacks it or it no longer exists on
            // disk, but at most once per call. For example, two files under src in one batch
            // create src once. A later batch re-creates src only if it was deleted in between.
            // createDirectories does not fail on an existing directory.
            if (destDirPath != null && (!createdDirectories.contains(destDirPath) || !new File(destDirPath).isDirectory())
                    && !createdDirsInThisOperation.contains(destDirPath)) {
                Files.createDirectories(new File(destDirPath).toPath());
                createdDirectories.add(destDirPath);
                createdDirsInThisOperation.add(destDirPath);
                log.debug("创建目录: {}", destDirPath);
            }
            
            // An existing file at the destination is overwritten. If two sources map to the same
            // relative path, the later content wins and the path appears twice in the list.
            Files.copy(sourceFile.toPath(), destFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
            relativePaths.add(relativePath);
            log.debug("文件复制: {} -> {}", filePath, relativePath);
        }
        
        // Thrown when every input was skipped, so the caller does not go on to stage and commit an
        // empty batch.
        if (relativePaths.isEmpty()) {
            throw new IOException("没有文件被复制到仓库目录");
        }
        
        return relativePaths;
    }
    
    /**
     * 添加文件到Git索引
     */
    private void addFilesToIndex(Git git, List<String> relativePaths) throws GitAPIException {
        // All paths go into one add command and one call. Each pattern is a repository-relative
        // path produced by copyFilesToRepo or passed through unchanged.
        AddCommand addCmd = git.add();
        for (String relativePath : relativePaths) {
            addCmd.addFilepattern(relativePath);
        }
        addCmd.call();
        log.debug("已添加 {} 个文件到索引", relativePaths.size());
    }
    
    /**
     * 执行远程推送操作
     */
    private void performRemotePush(Git git, GitConfigInfo configInfo, StringBuilder pushMessage, boolean forcePush) throws Exception {
        // 验证和配置远程仓库
        validateRemoteUrl(configInfo.gitUrl);
        
        // Both the remote name and the credentials follow gitType, as decided in GitConfigInfo.
        String remoteName = configInfo.getRemoteName();
        CredentialsProvider credentials = configInfo.getCredentialsProvider();
        
        // 配置远程仓库
        configureRemote(git, remoteName, configInfo.gitUrl);
        
        // 非强制推送：先拉取远程更改
        if (!forcePush) {
            // Merging the remote branch first makes the following push a fast-forward. A pull that
            // does not succeed throws here, so nothing is pushed.
            pullFromRemote(git, remoteName, configInfo.remoteBranch, credentials);
        }
        
        // 推送到远程
        pushToRemote(git, remoteName, configInfo.remoteBranch, credentials, pushMessage, 
            configInfo.isGitHub() ? "GitHub" : "GitLab", forcePush);
    }
    
    /**
     * 验证远程仓库URL格式
     */
    private void validateRemoteUrl(String remoteUrl) {
        if (StringBaseOpt.isNvl(remoteUrl)) {
            throw new IllegalArgumentException("远程URL不能为空");
        }
        
        // 简单的URL格式验证
        if (!remoteUrl.matches("^(https?://|git@).*")) {
            throw new IllegalArgumentException("无效的Git URL格式: " + remoteUrl);
        }
        
        log.debug("远程URL验证通过: {}", remoteUrl);
    }

    /**
     * 回滚到指定版本
     * 支持本地回滚和远程强制回滚
     */
    @Override
    public String rollbackToVersion(ApplicationInfo applicationInfo, String commitId) throws Exception {
        // 参数校验
        validateApplicationInfo(applicationInfo);
        Assert.hasText(commitId, "Commit ID不能为空");
        
        String localRepoPath = buildLocalRepoPath(applicationInfo);
        GitConfigInfo configInfo = parseGitConfig(applicationInfo.getGitConfig());
        
        if (isGitRepositoryInvalid(localRepoPath)) {
            throw new RuntimeException("本地仓库不存在，无法回滚");
        }
        
        StringBuilder resultMessage = new StringBuilder();
        
        try (Git git = Git.open(new File(localRepoPath))) {
            // 验证commit ID有效性
            ObjectId objectId = git.getRepository().resolve(commitId);
            // resolve accepts any revision string, such as a full or abbreviated id or a branch
            // name. It returns null when the string names nothing in this repository.
            if (objectId == null) {
                throw new IllegalArgumentException("无效的Commit ID: " + commitId);
            }
            
            boolean hasRemoteOperation = false;
            
            // 处理远程回滚
            if (configInfo.hasRemoteConfig()) {
                // With a remote configured, only the remote path runs: pull, hard reset of the
                // branch currently checked out, then force push. The local-only rollback below is
                // then skipped.
                hasRemoteOperation = true;
                performRemoteRollback(git, commitId, configInfo, resultMessage);
            }
            
            // 本地回滚
            if (!hasRemoteOperation) {
                performLocalRollback(git, configInfo, commitId, resultMessage);
            }
            
            log.info("版本回滚成功 - applicationId: {}, commitId: {}, remote: {}", 
                applicationInfo.getApplicationId(), commitId, hasRemoteOperation);
            
        } catch (Exception e) {
            log.error("版本回滚失败 - applicationId: {}, commitId: {}", 
                applicationInfo.getApplicationId(), commitId, e);
            throw new RuntimeException("版本回滚失败: " + e.getMessage(), e);
        }
        
        // Holds either the remote push report with a success line in front, or the two local
        // success lines.
        return resultMessage.toString();
    }

    /**
     * 执行本地回滚
     */
    private void performLocalRollback(Git git, GitConfigInfo configInfo, 
                                     String commitId, StringBuilder resultMessage) throws Exception {
        // 切换到本地分支
        checkoutBranch(git, configInfo.localBranch);
        
        // 重置到指定commit
        executeReset(git, commitId);
        
        // 记录结果
        resultMessage.append("本地回滚成功\n");
        resultMessage.append("已回退到版本: ").append(commitId).append("\n");
        
        log.info("本地回滚完成 - branch: {}, commit: {}", configInfo.localBranch, commitId);
    }
    
    /**
     * 执行远程强制回滚
     */
    private void performRemoteRollback(Git git, String commitId, GitConfigInfo configInfo, 
                                      StringBuilder resultMessage) throws Exception {
        // The order is: configure the remote, pull and merge so the local branch contains the
        // remote history, hard-reset to the commit, then force-push. Force is needed because the
        // reset branch is behind the remote, which would reject a normal push. insert(0, …) then
        // puts the success line before the report pushToRemote wrote.
        String remoteName = configInfo.getRemoteName();
        CredentialsProvider credentials = configInfo.getCredentialsProvider();
        
        // 配置远程仓库
        configureRemote(git, remoteName, configInfo.gitUrl);
        
        // 远程回滚前，先拉取最新代码
        pullFromRemote(git, remoteName, configInfo.remoteBranch, credentials);
        
        // 重置到指定commit
        executeReset(git, commitId);
        
        // 强制推送到远程
        pushToRemote(git, remoteName, configInfo.remoteBranch, credentials, 
            resultMessage, configInfo.isGitHub() ? "GitHub" : "GitLab", true);
        
        // 添加前缀消息
        resultMessage.insert(0, "远程回滚成功\n");
        
        log.info("远程回滚完成 - remote: {}, branch: {}, commit: {}", 
            remoteName, configInfo.remoteBranch, commitId);
    }

    /**
     * 检查本地仓库状态
     */
    @Override
    public String checkRepositoryStatus(ApplicationInfo applicationInfo) throws Exception {
        validateApplicationInfo(applicationInfo);
        
        String localRepoPath = buildLocalRepoPath(applicationInfo);
        // A missing repository is reported as text rather than an exception, unlike the other read
        // methods.
        if (isGitRepositoryInvalid(localRepoPath)) {
            return "仓库未初始化";
        }
        
        GitConfigInfo configInfo = parseGitConfig(applicationInfo.getGitConfig());
        
        try (Git git = Git.open(new File(localRepoPath))) {
            // The configured local branch is checked out first, and created when HEAD exists and
            // the branch does not. The returned text is the string form of JGit's status result.
            checkoutBranch(git, configInfo.localBranch);
            return git.status().call().toString();
        } catch (Exception e) {
            log.error("检查仓库状态失败 - applicationId: {}", applicationInfo.getApplicationId(), e);
            throw new RuntimeException("检查仓库状态失败: " + e.getMessage(), e);
        }
    }

    /**
     * 获取两个提交之间的差异
     */
    @Override
    public JSONArray getDiff(ApplicationInfo applicationInfo, String commitOldId, String commitNewId) throws Exception {
        // 参数校验
        validateApplicationInfo(applicationInfo);
        Assert.hasText(commitOldId, "旧提交ID不能为空");
        Assert.hasText(commitNewId, "新提交ID不能为空");
        
        String localRepoPath = buildLocalRepoPath(applicationInfo);
        if (isGitRepositoryInvalid(localRepoPath)) {
            throw new RuntimeException("本地仓库不存在");
        }
        
        GitConfigInfo configInfo = parseGitConfig(applicationInfo.getGitConfig());
        
        try (Git git = Git.open(new File(localRepoPath))) {
            checkoutBranch(git, configInfo.localBranch);
            
            // 验证commit ID有效性
            ObjectId oldObjectId = git.getRepository().resolve(commitOldId);
            ObjectId newObjectId = git.getRepository().resolve(commitNewId);
            
            // Both ids are resolved up front so an unknown id gives one clear error.
            // prepareTreeParser resolves each again to its root tree.
            if (oldObjectId == null || newObjectId == null) {
                throw new IllegalArgumentException("无效的Commit ID");
            }
            
            // 准备树形解析器
            List<DiffEntry> diffs = git.diff()
                .setOldTree(prepareTreeParser(git.getRepository(), commitOldId))
                .setNewTree(prepareTreeParser(git.getRepository(), commitNewId))
                .call();
            
            JSONArray diffArray = new JSONArray();
            // Each entry keeps only the change type name, such as ADD, MODIFY or DELETE, and both
            // paths. For an added file the old path, and for a deleted file the new path, is
            // JGit's /dev/null placeholder.
            for (DiffEntry diff : diffs) {
                JSONObject diffObj = new JSONObject();
                diffObj.put("changeType", diff.getChangeType().toString());
                diffObj.put("oldPath", diff.getOldPath());
                diffObj.put("newPath", diff.getNewPath());
                diffArray.add(diffObj);
            }
            
            log.info("获取差异成功 - old: {}, new: {}, count: {}", 
                commitOldId, commitNewId, diffs.size());
            
            return diffArray;
        } catch (Exception e) {
            log.error("获取差异失败 - applicationId: {}, old: {}, new: {}", 
                applicationInfo.getApplicationId(), commitOldId, commitNewId, e);
            throw new RuntimeException("获取差异失败: " + e.getMessage(), e);
        }
    }
    
    /** 一个提交的 id、说明、作者和时间 */
    private static JSONObject commitToJson(RevCommit commit) {
        // message is the first line of the commit message, and fullMessage is the whole text.
        // shortCommitId takes the first 7 of the 40 hex characters.
        JSONObject commitObj = new JSONObject();
        commitObj.put("commitId", commit.getId().getName());
        commitObj.put("shortCommitId", commit.getId().getName().substring(0, 7));
        commitObj.put("message", commit.getShortMessage());
        commitObj.put("fullMessage", commit.getFullMessage());
        commitObj.put("author", commit.getAuthorIdent().getName());
        commitObj.put("authorEmail", commit.getAuthorIdent().getEmailAddress());
        commitObj.put("time", new java.util.Date(commit.getCommitTime() * 1000L));
        return commitObj;
    }

    /** 已初始化的本地仓库 */
    private Git openLocalRepository(ApplicationInfo applicationInfo) throws IOException {
        // The caller owns the returned Git and must close it. All four callers here do so with
        // try-with-resources.
        validateApplicationInfo(applicationInfo);
        String localRepoPath = buildLocalRepoPath(applicationInfo);
        if (isGitRepositoryInvalid(localRepoPath)) {
            throw new RuntimeException("本地仓库不存在或未初始化");
        }
        return Git.open(new File(localRepoPath));
    }

    @Override
    public JSONArray getFileHistory(ApplicationInfo appInfo, String filePath, int commits) throws Exception {
        try (Git git = openLocalRepository(appInfo)) {
            JSONArray commitArray = new JSONArray();
            // addPath limits the log to commits that touched this repository-relative path, at
            // most commits of them. A path never committed gives an empty array.
            for (RevCommit commit : git.log().addPath(filePath).setMaxCount(commits).call()) {
                commitArray.add(commitToJson(commit));
            }
            return commitArray;
        }
    }

    /** 文件在某个提交中的内容；提交中没有该文件时为 null */
    @Override
    public String getFileContentAtCommit(ApplicationInfo appInfo, String filePath, String objectId) throws Exception {
        try (Git git = openLocalRepository(appInfo)) {
            Repository repository = git.getRepository();
            ObjectId commitId = repository.resolve(objectId);
            if (commitId == null) {
                throw new IllegalArgumentException("无效的 Commit ID: " + objectId);
            }
            // TreeWalk.forPath returns null when the commit's tree has no such path.
            // Try-with-resources skips closing a null resource, so the null reaches the check
            // below without an exception.
            try (RevWalk walk = new RevWalk(repository);
                 TreeWalk treeWalk = TreeWalk.forPath(repository, filePath, walk.parseCommit(commitId).getTree())) {
                // Index 0 is the only tree walked, so getObjectId(0) is the file's blob. The blob
                // is read whole and decoded as UTF-8, whatever the file's own encoding.
                return treeWalk == null ? null
                    : new String(repository.open(treeWalk.getObjectId(0)).getBytes(), StandardCharsets.UTF_8);
            }
        }
    }

    /** 文件在两个提交之间的 unified diff */
    @Override
    public String getFileDiff(ApplicationInfo appInfo, String filePath, String oid1, String oid2) throws Exception {
        try (Git git = openLocalRepository(appInfo)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // The path filter restricts the diff to one file. The formatted unified diff is
            // written into the in-memory stream, so an unchanged file yields an empty string.
            git.diff().setOldTree(prepareTreeParser(git.getRepository(), oid1))
                .setNewTree(prepareTreeParser(git.getRepository(), oid2))
                .setPathFilter(PathFilter.create(filePath)).setOutputStream(out).call();
            return out.toString(StandardCharsets.UTF_8);
        }
    }

    /** 把文件恢复为某个提交中的内容并提交 */
    @Override
    public JSONObject rollbackFile(ApplicationInfo appInfo, String filePath, String targetCommitId, String message) throws Exception {
        try (Git git = openLocalRepository(appInfo)) {
            // Checking out a path with a start point writes that file's content at the target
            // commit into the index and working tree without moving HEAD. The commit below is
            // therefore a new commit on the current branch, and later history is kept.
            git.checkout().setStartPoint(targetCommitId).addPath(filePath).call();
            git.add().addFilepattern(filePath).call();
            RevCommit commit = git.commit().setMessage(message).call();
            JSONObject result = new JSONObject();
            result.put("newCommitId", commit.getId().getName());
            // abbreviate(7) gives the same 7 leading characters that substring(0, 7) gives
            // elsewhere.
            result.put("shortCommitId", commit.getId().abbreviate(7).name());
            result.put("time", new Date(commit.getCommitTime() * 1000L));
            result.put("filePath", filePath);
            result.put("targetCommitId", targetCommitId);
            result.put("message", message);
            return result;
        }
    }

    /**
     * 准备树形解析器
     * 使用 try-with-resources 确保 ObjectReader 正确关闭
     */
    private CanonicalTreeParser prepareTreeParser(Repository repository, String commitId) throws IOException {
        try (ObjectReader reader = repository.newObjectReader()) {
            // The ^{tree} suffix peels the revision to its root tree; for example, abc1234^{tree}.
            // A commit id alone would name a commit object, which the tree parser cannot read.
            ObjectId commitObjectId = repository.resolve(commitId + "^{tree}");
            if (commitObjectId == null) {
                throw new IllegalArgumentException("无效的 Commit ID: " + commitId);
            }
            CanonicalTreeParser treeParser = new CanonicalTreeParser();
            // reset loads the tree's entries through the reader. The parser stays usable after the
            // reader closes at the end of this block.
            treeParser.reset(reader, commitObjectId);
            return treeParser;
        }
    }

    /**
     * 配置远程仓库
     * 同时配置 fetch 规则，符合 Git 标准
     */
    private void configureRemote(Git git, String remoteName, String remoteUrl) throws Exception {
        StoredConfig config = git.getRepository().getConfig();
        config.setString("remote", remoteName, "url", remoteUrl);
        config.setString("remote", remoteName, "fetch", "+refs/heads/*:refs/remotes/" + remoteName + "/*");
        // save writes the values to the repository's own config file, so they stay after this Git
        // instance is closed.
        config.save();
        log.debug("配置远程仓库 - remote: {}, url: {}", remoteName, remoteUrl);
    }
    
    /**
     * 从远程仓库拉取
     */
    @Override
    public String pull(ApplicationInfo applicationInfo) throws Exception {
        validateApplicationInfo(applicationInfo);
        
        GitConfigInfo configInfo = parseGitConfig(applicationInfo.getGitConfig());
        if (!configInfo.hasRemoteConfig()) {
            throw new IllegalStateException("未配置远程仓库信息，无法拉取");
        }
        
        String localRepoPath = buildLocalRepoPath(applicationInfo);
        if (isGitRepositoryInvalid(localRepoPath)) {
            throw new RuntimeException("本地仓库不存在，无法拉取");
        }
        
        StringBuilder pullMessage = new StringBuilder();
        
        try (Git git = Git.open(new File(localRepoPath))) {
            // The configured local branch is checked out, or created, first, so the remote branch
            // is merged into it and not into whatever branch was current.
            checkoutBranch(git, configInfo.getLocalBranch());
            
            String remoteName = configInfo.getRemoteName();
            CredentialsProvider credentials = configInfo.getCredentialsProvider();
            
            // 配置远程仓库
            configureRemote(git, remoteName, configInfo.gitUrl);
            
            // 从远程拉取
            pullFromRemote(git, remoteName, configInfo.remoteBranch, credentials);
            
            // The returned text only echoes the remote and branch names. Merge details from the
            // PullResult are not included.
            pullMessage.append("从远程仓库拉取成功\n");
            pullMessage.append("Remote: ").append(remoteName).append("\n");
            pullMessage.append("Branch: ").append(configInfo.remoteBranch).append("\n");
            
            log.info("从远程仓库拉取成功 - applicationId: {}, remote: {}, branch: {}", 
                applicationInfo.getApplicationId(), remoteName, configInfo.remoteBranch);
        } catch (Exception e) {
            log.error("从远程仓库拉取失败 - applicationId: {}", 
                applicationInfo.getApplicationId(), e);
            throw new RuntimeException("从远程仓库拉取失败: " + e.getMessage(), e);
        }
        
        return pullMessage.toString();
    }

    /**
     * 克隆本地仓库并压缩
     * 将当前仓库打包为 zip 文件并保存，返回文件ID
     */
    @Override
    public String cloneLocalRepository(ApplicationInfo applicationInfo) throws Exception {
        // 参数校验
        validateApplicationInfo(applicationInfo);
        
        // 构建本地仓库路径
        String localRepoPath = buildLocalRepoPath(applicationInfo);
        if (isGitRepositoryInvalid(localRepoPath)) {
            throw new RuntimeException("本地仓库不存在，无法克隆");
        }
        
        try {
            // 获取 clone 目录
            String backupBaseDir = applicationProperties.getApp().getRepoDir() + File.separator + "clone";
            File backupDir = new File(backupBaseDir);
            if (!backupDir.exists()) {
                backupDir.mkdirs();
            }
            
            // 构建 zip 文件名：appId_timestamp.zip
            String timestamp = String.valueOf(System.currentTimeMillis());
            String zipFileName = applicationInfo.getApplicationId() + "_" + timestamp + ".zip";
            String zipFilePath = backupBaseDir + File.separator + zipFileName;
            
            // 压缩仓库
            compressRepositoryToZip(localRepoPath, zipFilePath);
            
            log.info("克隆本地仓库成功 - applicationId: {}, zipPath: {}", 
                applicationInfo.getApplicationId(), zipFilePath);
            FileInfo fileInfo = new FileInfo();
            fileInfo.setFileName(zipFilePath);
            fileInfo.setFileType("zip");
            fileInfo.setLibraryId("backup");
            fileInfo.setFolderId(fileInfo.getLibraryId());
            fileInfo.setFileOwner("system");
            try (InputStream in = Files.newInputStream(Paths.get(zipFilePath))) {
                String fileId = fileInfoOpt.saveFile(fileInfo, in);
                // The temporary zip is deleted only after saveFile has returned, while still
                // inside the stream block. The stored copy then remains, and its id is the result.
                FileSystemOpt.deleteFile(zipFilePath);
                return fileId;
            }
            
        } catch (Exception e) {
            log.error("克隆本地仓库失败 - applicationId: {}", 
                applicationInfo.getApplicationId(), e);
            throw new RuntimeException("克隆本地仓库失败: " + e.getMessage(), e);
        }
    }

    /**
     * 压缩仓库到 zip 文件
     */
    private void compressRepositoryToZip(String repoPath, String zipFilePath) throws Exception {
        File repoDir = new File(repoPath);
        if (!repoDir.exists()) {
            throw new RuntimeException("仓库目录不存在: " + repoPath);
        }
        
        // 使用现有的 ZipCompressor 进行压缩
        ZipCompressor.compress(zipFilePath, repoPath);
        
        log.debug("压缩仓库完成 - repoPath: {}, zipPath: {}", repoPath, zipFilePath);
    }
    
    /**
     * 从远程仓库拉取更改
     */
    private void pullFromRemote(Git git, String remoteName, String branch, 
                                CredentialsProvider credentials) throws Exception {
        // JGit's pull fetches the named remote branch and merges it into the current branch.
        // isSuccessful is false when either step did not succeed, for example on a merge conflict.
        // That is turned into an exception so callers stop before resetting or pushing.
        PullCommand pullCommand = git.pull();
        pullCommand.setRemote(remoteName);
        pullCommand.setRemoteBranchName(branch);
        pullCommand.setCredentialsProvider(credentials);
        
        PullResult result = pullCommand.call();
        log.debug("拉取远程更改 - remote: {}, branch: {}, successful: {}", 
            remoteName, branch, result.isSuccessful());
        if (!result.isSuccessful()) {
            throw new IllegalStateException("拉取远程更改失败 - remote: " + remoteName + ", branch: " + branch);
        }
    }
    
    /**
     * 推送到远程仓库
     */
    private void pushToRemote(Git git, String remoteName, String branch, 
                             CredentialsProvider credentials, 
                             StringBuilder messageBuffer, String platformLabel, boolean forcePush) throws Exception {
        // Exactly one ref is pushed, and every update goes through handlePushResults, which throws
        // on any status other than OK or UP_TO_DATE. A caller that returns normally therefore has
        // the remote branch updated or already current.
        PushCommand pushCommand = git.push();
        pushCommand.setCredentialsProvider(credentials);
        pushCommand.setRemote(remoteName);
        
        // 设置推送规格
        RefSpec refSpec = new RefSpec(git.getRepository().getFullBranch() + ":refs/heads/" + branch);
        // The source is the checked-out local branch and the destination is the remote branch.
        // For example, local "dev" and remote "master" give refs/heads/dev:refs/heads/master.
        pushCommand.setRefSpecs(refSpec);
        
        // 设置强制推送标志
        pushCommand.setForce(forcePush);
        
        // 执行推送
        Iterable<PushResult> results = pushCommand.call();
        
        // 处理推送结果
        handlePushResults(results, messageBuffer, platformLabel);
    }
    
    /**
     * 处理推送结果
     */
    private void handlePushResults(Iterable<PushResult> results, 
                                   StringBuilder messageBuffer, 
                                   String platformLabel) {
        // Each update's status, such as OK or REJECTED, is written into the message text. Any
        // status other than OK or UP_TO_DATE raises an exception once all are written.
        messageBuffer.append(platformLabel).append("推送结果:\n");
        boolean failed = false;
        for (PushResult result : results) {
            messageBuffer.append("To ").append(result.getURI()).append("\n");
            for (RemoteRefUpdate update : result.getRemoteUpdates()) {
                messageBuffer.append("  ")
                    .append(update.getStatus())
                    .append(" ")
                    .append(update.getSrcRef())
                    .append(" -> ")
                    .append(update.getRemoteName())
                    .append("\n");
                
                log.debug("推送状态: {} {} -> {}", 
                    update.getStatus(), update.getSrcRef(), update.getRemoteName());
                if (update.getStatus() != RemoteRefUpdate.Status.OK
                        && update.getStatus() != RemoteRefUpdate.Status.UP_TO_DATE) {
                    failed = true;
                }
            }
        }
        if (failed) {
            throw new IllegalStateException(messageBuffer.toString());
        }
    }
    
    /**
     * 执行Git重置操作
     */
    private void executeReset(Git git, String commitId) throws Exception {
        // HARD moves HEAD and the current branch to the commit and overwrites the index and
        // working tree, discarding uncommitted changes. Commits after the target are no longer
        // reachable from that branch.
        git.reset()
            .setMode(ResetCommand.ResetType.HARD)
            .setRef(commitId)
            .call();
        log.debug("执行重置 - commitId: {}", commitId);
    }
    
    /**
     * 切换到指定分支
     */
    private void checkoutBranch(Git git, String branch) throws Exception {
        // A new repository has no commit yet: its first commit goes on the branch HEAD names.
        if (git.getRepository().resolve(Constants.HEAD) == null) {
            return;
        }
        // resolve returns null only when the name matches nothing, and only then is the branch
        // created, starting from the current HEAD. For example, with HEAD on master and no dev,
        // dev is created at master's commit and checked out.
        ObjectId objectId = git.getRepository().resolve(branch);
        git.checkout()
            .setName(branch)
            .setCreateBranch(objectId == null)
            .call();
        log.debug("切换分支 - branch: {}, isNew: {}", branch, objectId == null);
    }

    /**
     * 构建本地仓库路径
     */
    @Override
    public String buildLocalRepoPath(ApplicationInfo applicationInfo) {
        // Unlike the other public methods, this performs no validation. With repoDir /data/repos
        // and id app1 on a Unix system, the result is /data/repos/app1.
        return applicationProperties.getApp().getRepoDir()
            + File.separator + applicationInfo.getApplicationId();
    }

    /**
     * 获取文件相对路径（相对于basedir）
     */
    private String getRelativePath(String fullPath) {
        // A version is staged in its own folder under the temporary directory
        // (ApplicationVersionManagerImpl.buildTempRepoPath); its files keep their paths inside that folder.
        Path path = Path.of(fullPath);
        Path temp = Path.of(SystemTempFileUtils.getTempDirectory());
        // Example with temp directory /tmp/t and path /tmp/t/v3/pages/a.json. Relativizing gives
        // v3/pages/a.json, three names; dropping the first name, v3, leaves pages/a.json. A file
        // directly in /tmp/t has one name and falls through to the checks below.
        if (path.startsWith(temp) && temp.relativize(path).getNameCount() > 1) {
            Path inVersion = temp.relativize(path);
            return inVersion.subpath(1, inVersion.getNameCount()).toString().replace("\\", "/");
        }
        String baseDir = applicationProperties.getApp().getHome();
        if (baseDir != null && fullPath.startsWith(baseDir)) {
            String relative = fullPath.substring(baseDir.length());
            // 统一使用Git风格的路径分隔符（正斜杠）
            relative = relative.replace("\\", "/")
                .replaceAll("^/+", "");
            
            return relative;
        } else {
            // 如果不在basedir内，只保留文件名
            return fullPath.substring(fullPath.lastIndexOf(File.separator) + 1);
        }
    }

    /**
     * 初始化本地Git仓库
     */
    private void initLocalRepository(String localRepoPath) throws Exception {
        File repoDir = new File(localRepoPath);
        File gitDir = new File(repoDir, ".git");
        
        // Only the .git folder is checked. An existing directory without it is initialised in
        // place and keeps its files. The Git returned by init is closed at once because callers
        // reopen the repository.
        if (!gitDir.exists()) {
            try (Git ignored = Git.init().setDirectory(repoDir).call()) {
                log.info("本地仓库初始化成功: {}", localRepoPath);
            }
        }
    }

    /**
     * 检查仓库是无效的
     */
    private boolean isGitRepositoryInvalid(String localRepoPath) {
        File repoDir = new File(localRepoPath);
        File gitDir = new File(repoDir, ".git");
        // Only the presence of a .git folder is checked, not whether it holds a readable
        // repository. A damaged one passes here and fails later when opened.
        return !repoDir.exists() || !gitDir.exists();
    }

    /**
     * 验证应用信息
     */
    private void validateApplicationInfo(ApplicationInfo applicationInfo) {
        Assert.notNull(applicationInfo, "应用信息不能为空");
        Assert.hasText(applicationInfo.getApplicationId(), "应用ID不能为空");
        Assert.hasText(applicationInfo.getAppName(), "应用名称不能为空");
        
        // Every repository path is built from repoDir, so a missing app section or an empty
        // repoDir stops the call before any path exists.
        if (applicationProperties.getApp() == null || 
            StringBaseOpt.isNvl(applicationProperties.getApp().getRepoDir())) {
            throw new IllegalStateException("未配置Git仓库目录");
        }
    }

    /**
     * 解析Git配置
     */
    private GitConfigInfo parseGitConfig(com.alibaba.fastjson2.JSONObject gitConfig) {
        // A null or empty config gives the defaults. With no URL or token, hasRemoteConfig is
        // false, and both branches are master.
        if (gitConfig == null || gitConfig.isEmpty()) {
            log.warn("Git配置为空，将使用默认配置");
            return new GitConfigInfo();
        }
        // Keys absent from the JSON keep the field defaults. A config holding only gitUrl,
        // gitToken and gitType still uses master for both branches.
        return gitConfig.toJavaObject(GitConfigInfo.class);
    }
    
    /**
     * 检出指定提交的代码
     * 将HEAD移动到指定commit
     */
    @Override
    public void checkoutCommit(ApplicationInfo applicationInfo, String commitId) throws Exception {
        // 参数校验
        validateApplicationInfo(applicationInfo);
        Assert.hasText(commitId, "Commit ID不能为空");
        
        String localRepoPath = buildLocalRepoPath(applicationInfo);
        GitConfigInfo configInfo = parseGitConfig(applicationInfo.getGitConfig());
        
        if (isGitRepositoryInvalid(localRepoPath)) {
            throw new RuntimeException("本地仓库不存在，无法检出提交");
        }
        
        // Unlike rollbackToVersion, this never contacts a remote, even when one is configured. The
        // reset applies to the configured local branch checked out just below.
        try (Git git = Git.open(new File(localRepoPath))) {
            // 切换到指定分支
            checkoutBranch(git, configInfo.getLocalBranch());
            
            // 验证commit ID有效性
            ObjectId objectId = git.getRepository().resolve(commitId);
            // The id is resolved before resetting. The hard reset that follows moves the branch
            // and HEAD, and puts the target commit's files into the index and working tree, which
            // the import and the download read.
            if (objectId == null) {
                throw new IllegalArgumentException("无效的Commit ID: " + commitId);
            }
            
            // 使用 reset --hard 将HEAD和工作区移动到指定commit
            git.reset()
                    .setMode(ResetCommand.ResetType.HARD)
                    .setRef(commitId)
                    .call();
            
            log.info("检出提交成功 - applicationId: {}, commitId: {}", 
                    applicationInfo.getApplicationId(), commitId);
        } catch (Exception e) {
            log.error("检出提交失败 - applicationId: {}, commitId: {}", 
                    applicationInfo.getApplicationId(), commitId, e);
            throw new RuntimeException("检出提交失败: " + e.getMessage(), e);
        }
    }
}
