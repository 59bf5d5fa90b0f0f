package net.evnerix.platform.resource.service;

import com.centit.support.database.utils.PageDesc;

import java.util.List;
import java.util.Map;

import net.evnerix.platform.resource.po.I18nMessage;

/**
 * Each message is addressed by messageId and lang together.
 */
public interface I18nMessageManager {

    void saveNewI18nMessage(I18nMessage newI18nMessage);

    I18nMessage getI18nMessage(String messageId, String lang);

    /**
     * Returns the affected row count.
     */
    int updateI18nMessage(I18nMessage newI18nMessage);

    /**
     * 删除国际化信息
     *
     * @param messageId 资源ID
     * @param lang      语言
     * @return 删除数量
     */
    int deleteI18nMessage(String messageId, String lang);

    /**
     * 分页检索国际化资源数据
     *
     * @param osId      系统ID
     * @param params    查询参数
     * @param pageDesc  分页参数
     * @return 查询列表
     */
    List<I18nMessage> listI18nMessages(String osId, Map<String, Object> params, PageDesc pageDesc);
}
