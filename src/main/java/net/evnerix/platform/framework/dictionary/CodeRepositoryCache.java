/*
 * Static, lazily filled cache of users, units, user-unit links and dictionary items, held as one
 * map per cache name keyed by tenant code or dictionary catalog. Each list is loaded once through
 * the installed CachedDataSupplier and reused until evictCache drops that key or a new supplier
 * clears everything.
 */
package net.evnerix.platform.framework.dictionary;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import net.evnerix.platform.resource.po.DataDictionary;
import net.evnerix.platform.system.po.UnitInfo;
import net.evnerix.platform.system.po.UserInfo;
import net.evnerix.platform.system.po.UserUnit;
import net.evnerix.platform.system.service.CachedDataSupplier;

/**
 * 系统代码（用户、机构、用户机构关系、数据字典）的缓存，按缓存名称和租户（或字典类别）分别缓存；
 * 数据变更时调用 evictCache(缓存名称, 租户) 使缓存失效
 */
public abstract class CodeRepositoryCache {

    public static final String USER_INFO = "UserInfo";
    public static final String UNIT_INFO = "UnitInfo";
    public static final String USER_UNIT = "UserUnit";
    public static final String DATA_DICTIONARY = "DataDictionary";

    private static CachedDataSupplier cachedDataSupplier;

    /**
     * Outer key is one of the four names above; inner key is the tenant or catalog code.
     */
    private static final Map<String, Map<String, List<?>>> CACHES = new ConcurrentHashMap<>();

    public static void setCachedDataSupplier(CachedDataSupplier supplier) {
        cachedDataSupplier = supplier;
        // Lists loaded by a previous supplier are discarded so none outlives the switch.
        CACHES.clear();
    }

    public static void evictCache(String cacheName, String key) {
        Map<String, List<?>> cache = CACHES.get(cacheName);
        if (cache != null) {
            cache.remove(key);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T> List<T> fetch(String cacheName, String key, Function<String, List<T>> loader) {
        // Without a supplier, or for a null key, an empty list is returned and nothing is cached;
        // ConcurrentHashMap rejects null keys anyway.
        if (cachedDataSupplier == null || key == null) {
            return Collections.emptyList();
        }
        return (List<T>) CACHES.computeIfAbsent(cacheName, k -> new ConcurrentHashMap<>())
            .computeIfAbsent(key, k -> {
                List<T> data = loader.apply(k);
                // A null result is cached as an empty list, so it is not reloaded until evicted;
                // an exception from the loader leaves nothing cached.
                return data == null ? Collections.emptyList() : data;
            });
    }

    public static List<UserInfo> listUsers(String topUnit) {
        return fetch(USER_INFO, topUnit, t -> cachedDataSupplier.listAllUsersByTenant(t));
    }

    public static List<UnitInfo> listUnits(String topUnit) {
        return fetch(UNIT_INFO, topUnit, t -> cachedDataSupplier.listAllUnitsByTenant(t));
    }

    public static List<UserUnit> listUserUnits(String topUnit) {
        return fetch(USER_UNIT, topUnit, t -> cachedDataSupplier.listUserUnitsByTenant(t));
    }

    public static List<DataDictionary> listDictionary(String catalogCode) {
        return fetch(DATA_DICTIONARY, catalogCode, c -> cachedDataSupplier.listDataDictionaries(c));
    }
}
