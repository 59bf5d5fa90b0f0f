/*
 * Caches API metadata by id and checks each entry against the database publish time.
 * VersionedCache receives the publish-time lookup, the full loader and a freshness test. An entry
 * is reused when its publish time compares equal to the database value and reloaded otherwise. A
 * missing database time counts as stale.
 */
package net.evnerix.platform.dde.service.impl;

import com.centit.support.algorithm.DatetimeOpt;

import java.util.Date;

import net.evnerix.platform.dde.dao.OptApiInfoDao;
import net.evnerix.platform.dde.po.OptApiInfo;
import net.evnerix.platform.framework.cache.VersionedCache;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class OptApiInfoCache {

    private final VersionedCache<String, OptApiInfo> cache;

    @Autowired
    public OptApiInfoCache(OptApiInfoDao optApiInfoDao) {
        // The freshness test gets the cached object and the database time. It returns false for
        // null, which forces a reload.
        this.cache = new VersionedCache<>(
            optApiInfoDao::getApiPublishTime,
            optApiInfoDao::getObjectById,
            (cached, dbTime) -> dbTime == null ? false : (DatetimeOpt.compareTwoDate((Date) dbTime, cached.getPublishTime()) == 0)
        );
    }

    /**
     * 按 optApiId 获取 API 元数据。发布时间一致直接从缓存返回，
     * 否则从数据库重新加载并更新缓存。
     */
    public OptApiInfo get(String optApiId) {
        return cache.get(optApiId);
    }

    /**
     * 清除单个 API 的缓存。
     */
    public void evict(String optApiId) {
        cache.evict(optApiId);
    }
}
