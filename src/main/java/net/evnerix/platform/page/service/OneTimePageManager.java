package net.evnerix.platform.page.service;

import com.centit.support.database.utils.PageDesc;

import java.util.List;
import java.util.Map;

import net.evnerix.platform.page.po.OneTimePage;

/**
 * 临时页面服务。
 */
public interface OneTimePageManager {

    /**
     * 创建临时页面。
     * pageId 为空时由系统生成，creator 为当前用户；pageType 默认为 P，
     * pageType=P 时 relEntityId 默认为当前用户；isAccept 默认为 false，createTime 默认为当前时间。
     *
     * @param page 临时页面详细信息
     * @param currentUser 当前用户，不能为空
     * @return 创建后的临时页面
     */
    OneTimePage createOneTimePage(OneTimePage page, String currentUser);

    /**
     * 获取临时页面详细信息，只有创建人可以获取。
     *
     * @param pageId 临时页面 pageId
     * @param currentUser 当前用户
     * @return 临时页面信息
     */
    OneTimePage getOneTimePage(String pageId, String currentUser);

    /**
     * 按过滤条件查询临时页面。
     *
     * @param filterMap 过滤参数
     * @param pageDesc 分页信息
     * @return 临时页面列表
     */
    List<OneTimePage> listMyOneTimePages(Map<String, Object> filterMap, PageDesc pageDesc);

    /**
     * 标记临时页面为已接受。
     *
     * @param pageId 临时页面 pageId
     * @param currentUser 当前用户
     * @return 更新后的临时页面
     */
    OneTimePage acceptOneTimePage(String pageId, String currentUser);
}
