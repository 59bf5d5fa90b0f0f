/*
 * Thin transactional service over MobileApkInfoDao for listing, creating, deleting and fetching
 * mobile APK records; the class-level @Transactional wraps each public method in a transaction.
 */
package net.evnerix.platform.application.service.impl;

import com.alibaba.fastjson2.JSONArray;
import com.centit.support.algorithm.DatetimeOpt;
import com.centit.support.database.utils.PageDesc;

import net.evnerix.platform.application.dao.MobileApkInfoDao;
import net.evnerix.platform.application.po.MobileApkInfo;
import net.evnerix.platform.application.service.MobileApkManager;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
public class MobileApkManagerImpl implements MobileApkManager {

    @Autowired
    private MobileApkInfoDao mobileApkInfoDao;

    @Override
    public JSONArray listMobileApkByTopUnit(String topUnit, String apkType, PageDesc pageDesc) {
        // Filters by top unit and APK type and pages through pageDesc, returning the DAO's JSON
        // rows directly.
        return mobileApkInfoDao.listMobileApkByTopUnit(topUnit, apkType, pageDesc);
    }

    @Override
    public MobileApkInfo createApkInfo(MobileApkInfo apkInfo) {
        // The creation time comes from the server clock at save, replacing any value the caller
        // set.
        apkInfo.setCreateTime(DatetimeOpt.currentUtilDate());
        mobileApkInfoDao.saveNewObject(apkInfo);
        return apkInfo;
    }

    @Override
    public void deleteApkInfo(String apkId) {
        mobileApkInfoDao.deleteObjectById(apkId);
    }

    @Override
    public MobileApkInfo getApkInfoById(String apkId) {
        return mobileApkInfoDao.getObjectById(apkId);
    }
}
