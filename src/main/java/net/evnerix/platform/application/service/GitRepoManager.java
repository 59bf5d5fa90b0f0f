package net.evnerix.platform.application.service;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;

import java.util.List;

import net.evnerix.platform.application.po.ApplicationInfo;

/**
 * Git operations scoped per application. Every method takes the ApplicationInfo, and
 * buildLocalRepoPath derives the local repository location from it.
 */
public interface GitRepoManager {

    /**
     * 创建本地 git 操作
     * 包括创建本地仓库副本，分支，切换分支，暂存更改，提交，查看历史记录，推送到远程，
     * 从远程获取更改，合并，回滚
     *
     * @param appInfo   应用信息
     * @param fileChanges 文件变更 文件变化的文件名列表
     * @param comment   创建本次git 操作的描述备注信息，类似于 git commit -m
     * @return JSONObject:
     * {
     *   success: true or false,
     *   message: '提交描述',
     *   ......
     * }
     *
     */
    JSONObject createCommit(ApplicationInfo appInfo, List<String> fileChanges, String comment) throws Exception;

    /**
     * 推送到远程 git 服务器
     */
    String pushToRemote(ApplicationInfo appInfo, boolean force) throws Exception;

    /**
     * Convenience overload for the common case. A forced push must go through the two-argument
     * form.
     */
    default String pushToRemote(ApplicationInfo appInfo) throws Exception{
        // Always passes force = false, so this overload never requests a forced push.
        return pushToRemote(appInfo, false);
    }

    /**
     * 回滚到指定版本
     * 切换到指定版本；检出指定版本快照；
     */
    String rollbackToVersion(ApplicationInfo appInfo, String objectId) throws Exception;

    /**
     * 查看应用git 的备份信息
     * @param appInfo:  应用信息
     * @param commits:  显示最近的若干 commit 版本
     */
    JSONArray getLocalRepositoryInfo(ApplicationInfo appInfo, int commits) throws Exception;


    /**
     * 获取差异比较, 比较 from 和 to 之间的版本差异, 格式如下：
     * vs  xx-oid  yy-oid
     */
    JSONArray getDiff(ApplicationInfo appInfo, String fromTag, String toTag) throws Exception;


    /**
     * Reports status as a String and may throw. Do not rely on a null return to mean failure.
     */
    String checkRepositoryStatus(ApplicationInfo appInfo) throws Exception;

    /**
     * Result is a String message. Problems can also arrive as a thrown Exception.
     */
    String pull(ApplicationInfo appInfo) throws Exception;
    /**
     * 拉取远程仓库到本地
     */
    String cloneLocalRepository(ApplicationInfo appInfo) throws Exception;
    /**
     * 切换到指定commit(版本)
     */
    void checkoutCommit(ApplicationInfo appInfo, String objectId) throws Exception;


    /**
     * 构建本地仓库路径
     * @param appInfo 应用信息
     * @return 本地仓库路径
     */
    String buildLocalRepoPath(ApplicationInfo appInfo);


    /**
     * 获取指定文件的历史提交记录
     * @param appInfo 应用信息
     * @param filePath 要查询的文件路径
     * @param commits 显示最近的若干 commit 版本
     * @return 该文件的提交历史记录列表
     * @throws Exception 如果文件不存在或 git 操作失败
     */
    JSONArray getFileHistory(
            ApplicationInfo appInfo,
            String filePath,
            int commits
    ) throws Exception;

    /**
     * 获取指定版本文件的内容
     * @param appInfo 应用信息
     * @param filePath 文件路径
     * @param objectId 要查询的提交哈希或标签名
     * @return 该版本的文件内容
     * @throws Exception 如果文件不存在或 git 操作失败
     */
    String getFileContentAtCommit(
            ApplicationInfo appInfo,
            String filePath,
            String objectId
    ) throws Exception;

    /**
     * 比较指定文件的两个版本差异
     * @param appInfo 应用信息
     * @param filePath 文件路径
     * @param oid1 旧版本的提交哈希或标签名
     * @param oid2 新版本的提交哈希或标签名
     * @return 两个版本的 diff 内容
     * @throws Exception 如果版本不存在或 git 操作失败
     */
    String getFileDiff(
            ApplicationInfo appInfo,
            String filePath,
            String oid1,
            String oid2
    ) throws Exception;

    /**
     * 回滚指定文件到指定版本(创建一个新的提交)
     * @param appInfo 应用信息
     * @param filePath 要回滚的文件路径
     * @param targetCommitId 要回滚到的版本的标识
     * @param message 提交信息
     * @return 提交结果:包含提交 ID 和变更内容
     * @throws Exception 如果版本不存在或 git 操作失败
     */
    JSONObject rollbackFile(
            ApplicationInfo appInfo,
            String filePath,
            String targetCommitId,
            String message
    ) throws Exception;
}
