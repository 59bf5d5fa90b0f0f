package net.evnerix.platform.application.service;

import java.util.List;

import net.evnerix.platform.application.vo.GitObjectVersion;

/**
 * GIT版本对象接口，对版本对象进行历史查询、内容获取、差异比较、回滚和提交。
 */
public interface GitVersionService {

    /**
     * 获取指定文件的历史提交记录
     * @param objectVersion 版本对象信息
     * @param commits 显示最近的若干 commit 版本
     * @return 该文件的提交历史记录列表
     * @throws Exception 如果文件不存在或 git 操作失败
     */
    List<GitObjectVersion> getObjectHistory(GitObjectVersion objectVersion, int commits) throws Exception;

    /**
     * 获取指定版本文件的内容
     * @param objectVersion 版本对象信息
     * @return 该版本的文件内容
     * @throws Exception 如果文件不存在或 git 操作失败
     */
    GitObjectVersion getObjectContentAtVersion(GitObjectVersion objectVersion) throws Exception;

    /**
     * 比较指定版本对象的两个版本差异
     * @param objectVersion 版本对象信息
     * @param fromVersion 旧版本的提交哈希或标签名
     * @param toVersion 新版本的提交哈希或标签名
     * @return 两个版本的 diff 内容
     * @throws Exception 如果版本不存在或 git 操作失败
     */
    String diffObjectVersions(GitObjectVersion objectVersion, String fromVersion, String toVersion) throws Exception;

    /**
     * 回滚指定版本对象到指定版本(创建一个新的提交)
     * @param objectVersion 版本对象信息
     * @return 提交结果:包含提交 ID 和变更内容
     * @throws Exception 如果版本不存在或 git 操作失败
     */
    GitObjectVersion rollbackObjectToVersion(GitObjectVersion objectVersion) throws Exception;

    /**
     * 提交指定版本对象信息
     * @param objectVersion 版本对象信息
     * @return 提交结果:包含提交 ID 和变更内容
     * @throws Exception 如果版本不存在或 git 操作失败
     */
    GitObjectVersion commitObjectVersion(GitObjectVersion objectVersion) throws Exception;
}
