package net.evnerix.platform.application.service;

import com.alibaba.fastjson2.JSONArray;
import com.centit.support.database.utils.PageDesc;

import net.evnerix.platform.application.po.MobileApkInfo;

/**
 * Mobile packages grouped by top unit. In listMobileApkByTopUnit, os is a String holding "0" for
 * Android or "1" for iOS, not an int.
 */
public interface MobileApkManager {

    /**
     * 根据顶级单位码获取移动应用列表
     * @param topUnit 顶级单位码
     * @param os os == 0 Android | os == 1 IOS
     * @param pageDesc 分页参数
     */
    JSONArray listMobileApkByTopUnit(String topUnit, String os, PageDesc pageDesc);

    /**
     * 创建移动应用
     * @param apkInfo 移动应用信息
     * @return 返回创建的移动应用信息
     */
    MobileApkInfo createApkInfo(MobileApkInfo apkInfo);

    /**
     * 删除移动应用
     * @param apkId 移动应用id
     */
    void deleteApkInfo(String apkId);


    /**
     * 根据移动应用Id获取客户端应用信息
     * @param apkId 移动应用Id
     * @return 返回所查找到的移动应用信息
     */
    MobileApkInfo getApkInfoById(String apkId);
}
