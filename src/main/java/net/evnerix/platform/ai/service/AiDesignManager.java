/*
 * Declares five generation operations, each taking a SimpleRequest; workflows, modules and table
 * structures come back untyped as Object, while permission expressions and formulas come back as
 * strings.
 */
package net.evnerix.platform.ai.service;

import net.evnerix.platform.ai.dto.SimpleRequest;

public interface AiDesignManager {

    /**
     * 生成工作流。
     *
     * @param req 包含用户输入和历史的工作流请求
     * @return 生成的工作流
     */
    Object generateWorkflow(SimpleRequest req);

    /**
     * 生成模块。
     */
    Object generateModules(SimpleRequest req);

    /**
     * 生成表结构。
     */
    Object generateTableStruct(SimpleRequest req);

    /**
     * 生成权限表达式。
     */
    String generatePermissionExpression(SimpleRequest req);

    /**
     * 生成公式。
     */
    String generateFormula(SimpleRequest req);
}
