/*
 * Declares the lifecycle of API definitions: edits happen on an OptApiDraft, which
 * publishOptApiDraft turns into a published OptApiInfo with a memo, while removal goes through a
 * recycle bin that can restore or permanently delete. Queries return single records, drafts per
 * module, paged filtered drafts, or a tenant's tree.
 */
package net.evnerix.platform.dde.service;

import com.alibaba.fastjson2.JSONArray;
import com.centit.support.database.utils.PageDesc;

import java.util.Date;
import java.util.List;
import java.util.Map;

import net.evnerix.platform.dde.po.OptApiDraft;
import net.evnerix.platform.dde.po.OptApiInfo;

public interface OptApiInfoManager {
    OptApiInfo getOptApiInfo(String optApiId);
    Date getApiPublishTime(String optApiId);

    OptApiDraft getOptApiDraft(String optApiId);  //获取API操作草稿
    OptApiDraft createOptApiDraft(OptApiDraft optDraft); //创建API操作草稿
    OptApiDraft saveOptApiDraft(OptApiDraft optDraft);  //保存API操作草稿
    OptApiDraft updateOptApiDraft(OptApiDraft optDraft); //修改API操作草稿

    void moveToRecycleBin(String optApiId); // 移动到回收站
    void recoverFromRecycleBin(String optApiId);   //从回收站中恢复API
    void deleteFromRecycleBin(String loginUser, List<String> optApiIds); //从回收站中删除API

    OptApiInfo publishOptApiDraft(String optApiId,String publishMemo);  //发布API

    List<OptApiDraft> listOptApiDraftsByModule(String moduleId);  //模块下API列表

    List<OptApiDraft> listOptApiDrafts(Map<String,Object> filter, PageDesc pageDesc);

    JSONArray listTopUntOptApiTrees(String topUnit);

}
