package net.evnerix.platform.ai.service;

import net.evnerix.platform.ai.dto.SimpleRequest;

/**
 * The returned flow is an untyped Object, so callers cast it themselves.
 */
public interface DdeAgentManager {
    /**
     * 生成数据驱动流程流。
     *
     * @param req 包含用户输入和历史的工作流请求
     * @return 生成的选项流
     */
    Object generateOptFlow(SimpleRequest req);

    /** 清除会话（及其节点规划会话）的历史 */
    void clearHistory(String conversationId);

}
