package net.evnerix.platform.application.service;

import com.centit.support.database.utils.PageDesc;

import java.util.List;

import net.evnerix.platform.application.po.CompileProblems;

/**
 * Compile problems keyed by a related object and a compiler language. deleteByRelationId reports
 * the number of rows removed, so 0 means nothing matched.
 */
public interface ProblemManager {

    /**
     * 创建问题
     * @param problem:  待创建的问题信息
     * @return          返回创建的问题信息（主要是主键信息）
     */
    CompileProblems createProblem(CompileProblems problem);

    /**
     * 获取关联 ObjectId 的问题列表
     * @param objectId      关联ID
     * @param compilerLang  构建资源模型
     * @param pageDesc      分页信息
     * @return              问题信息列表
     */
    List<CompileProblems> listByRelationId(String objectId, String compilerLang, PageDesc pageDesc);

    /**
     * 获取指定应用的全部问题列表
     * @param appId
     * @param pageDesc
     */
    List<CompileProblems> listByApplicationId(String appId, PageDesc pageDesc);

    /**
     * 根据问题Id获取问题信息
     * @param problemId
     */
    CompileProblems getProblemById(String problemId);

    /**
     * 删除关联 ObjectId 的所有构建问题(语言模型没有必要指定)
     * @param objectId      关联ID
     * @param compilerLang  构建资源模型
     * @return              返回影响记录数
     */
    int deleteByRelationId(String objectId, String compilerLang);
}
