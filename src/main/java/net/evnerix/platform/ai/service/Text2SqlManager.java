package net.evnerix.platform.ai.service;

import net.evnerix.platform.ai.dto.Text2SqlRequest;

/**
 * Takes Text2SqlRequest, so the database and table scope travel with the description.
 */
public interface Text2SqlManager {

    /**
     * 根据文字描述生成 SQL 流程。
     *
     * @param req 包含用户输入和历史的请求对象
     * @return 生成的 SQL 流程
     */
    Object generateParamsDriverSql(Text2SqlRequest req);

}
