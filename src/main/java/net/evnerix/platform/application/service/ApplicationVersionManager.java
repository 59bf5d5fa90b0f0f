package net.evnerix.platform.application.service;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;
import com.centit.support.database.utils.PageDesc;

import java.util.List;
import java.util.Map;

import net.evnerix.platform.application.po.ApplicationVersion;

/**
 * 应用版本管理接口，包含版本的更新、查询、删除、回退等等操作
 */
public interface ApplicationVersionManager {

    /**
     * 创建应用最新版本，即将设计态的配置文件(design目录)内容保存到版本数据库中
     * 这里要注意提供事务保证，一次性存储，如果存储错误，需要回退操作，防止版本错乱
     * @param applicationVersion 版本信息
     * @return apiCode：所有异常信息的编号， archiveSpace：该版本在系统中的存储空间
     */
    JSONObject createVersionFromDraft(ApplicationVersion applicationVersion) throws Exception;

    /**
     * 从构建结果中获取最新版本
     * @param applicationVersion 应用版本
     * @return  同样返回apiCode和archiveSpace
     */
    JSONObject createVersionFromPublished(ApplicationVersion applicationVersion) throws Exception;

    /**
     * 获取应用已有版本列表
     * @param appId     应用主键
     * @param pageDesc  分页结构
     * @param extendProp 扩展属性 包含 versionState versionType 等字段
     * @return 版本列表，从最新版本开始排序
     */
    List<ApplicationVersion> listVersions(String appId, PageDesc pageDesc, Map<String, Object> extendProp);

    /**
     * 同步最新代码到应用 design 目录下
     * @param appId
     * @param bIncrement true: 增量同步   false：全量同步
     * @return 成功信息 OK 或者异常信息声明
     */
    JSONObject gitSync(String appId, String bIncrement);

    /**
     * 从 git 远程仓库获取修改
     */
    JSONObject pullVersionFromGit(ApplicationVersion applicationVersion);

    /**
     * 通过压缩包或者项目地址对应用版本进行解析，并重新构建应用版本
     * 1. 先获取版本压缩包，然后进行解压
     *  1.1 如果是远程地址，即由 git. https <=》归类为 git
     *  1.2 如果是本地文件, 即 zip <=》归类为 zip
     * 2. 对版本目录各文件进行更新操作
     *  2.1 如果是覆盖，则对各个文件夹进行清空，然后重新创建构建
     *      全量的文件内容
     *  2.2 如果是合并，则对各个文件夹进行对比合并操作
     * 4. 列表刷新， 这里可以选择不刷新，前端通过插入的方式进行逐步同步展示
     * 5. 需要检查版本的健壮性
     * 5.1 解析 version.md 获取版本信息
     * 5.2 检查版本的需求、模型、建模、接口、页面、流程等文件夹是否都存在
     *
     * @param appId             应用主键
     * @param userCode         执行的用户编号
     * @param versionData       版本数据：
     *                             "versionPath":   对应用的版本工作经路径, 每个 json中 每个 version role, 里面有多个 filenem、filecode、filedata，分别表示文件的地址、名字、内容
     * @param commitRemark      提交说明
     */
    void importVersionToDraft(String appId, String userCode, JSONArray versionData, String commitRemark);

    /**
     * 通过压缩包或者项目地址对应用版本进行解析，并重新构建应用版本
     * 1. 先获取版本压缩包，然后进行解压
     *  1.1 如果是远程地址，即由 git. https <=》归类为 git
     *  1.2 如果是本地文件, 即 zip <=》归类为 zip
     * 2. 对版本目录各文件进行更新操作
     *  2.1 如果是覆盖，则对各个文件夹进行清空，然后重新创建构建
     *      全量的文件内容
     *  2.2 如果是合并，则对各个文件夹进行对比合并操作
     * 4. 列表刷新， 这里可以选择不刷新，前端通过插入的方式进行逐步同步展示
     * 5. 需要检查版本的健壮性
     * 5.1 解析 version.md 获取版本信息
     * 5.2 检查版本的需求、模型、建模、接口、页面、流程等文件夹是否都存在
     *
     * @param appId             应用主键
     * @param userCode         执行的用户编号
     * @param publishPath      发布地址
     */
    void importVersionToPublished(String appId, String userCode, String publishPath);

    /**
     * 下载应用指定版本
     * 1. 数据检查
     * 2. 返回 release 目录（response 可以直接操作）
     * 该版本相应的增量版本都不能删除，因为不知道用户是要哪一个版本的。
     *
     * @param applicationVersion  版本信息
     * @return 下载文件名
     */
    String downloadVersion(ApplicationVersion applicationVersion);

    /**
     * 上传版本：把 zip 包（zipFilePath）中的版本导入应用的本地 Git 仓库
     */
    JSONObject uploadVersion(String applicationId, String zipFilePath, String versionLabel, String noteInfo, String optUser);

    /**
     * 获取指定版本
     * @param versionId:    版本主键ID
     * @return              版本详情
     */
    ApplicationVersion getApplicationVersion(String versionId);

    /**
     * Takes the whole version object plus a commit remark, matching how versions are created and
     * imported.
     */
    void deleteVersion(ApplicationVersion applicationVersion, String commitRemark);
}
