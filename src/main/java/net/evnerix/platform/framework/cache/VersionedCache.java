package net.evnerix.platform.framework.cache;

import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;
import com.github.benmanes.caffeine.cache.Ticker;
import com.github.benmanes.caffeine.cache.stats.CacheStats;

import java.util.function.BiPredicate;
import java.util.function.Function;

/**
 * 带版本号感知的缓存封装。调用 {@link #get(Object)} 时：
 * <ol>
 *   <li>向 {@link VersionSource} 查询当前版本号；为 null 时清掉缓存并返回 null。</li>
 *   <li>缓存命中且与当前版本号匹配 → 直接返回该缓存（绕过 loader）。</li>
 *   <li>否则调用 loader 产出最新值，存入缓存并返回。</li>
 * </ol>
 *
 * <p>常规访问只查版本号，不调用 loader；版本号变化后被命中的 key 自然失效，立即拉取
 * 最新值。
 *
 * @param <K> 缓存键
 * @param <V> 值类型 —— 调用方在 loader 里自行包装版本号
 */
public class VersionedCache<K, V> {

    /** 返回某 key 当前的版本查询函数。 */
    @FunctionalInterface
    public interface VersionSource<K> {
        Object currentVersion(K key);
    }

    private final Cache<K, V> cache;
    private final VersionSource<K> versionSource;
    private final Function<K, V> loader;
    private final BiPredicate<V, Object> versionMatch;

    /**
     * @param versionSource 版本号查询
     * @param loader        值装载器
     * @param versionMatch  判定缓存值是否反映该版本号 —— 业务需知 V 结构
     */
    public VersionedCache(VersionSource<K> versionSource,
                          Function<K, V> loader,
                          BiPredicate<V, Object> versionMatch) {
        this(versionSource, loader, versionMatch, 10_000L, null);
    }

    /**
     * 完整构造。
     *
     * @param maximumSize 最大条目数
     * @param ticker      Ticker 注入（测试）；传 {@code null} 走默认
     */
    public VersionedCache(VersionSource<K> versionSource,
                          Function<K, V> loader,
                          BiPredicate<V, Object> versionMatch,
                          long maximumSize,
                          Ticker ticker) {
        this.versionSource = versionSource;
        this.loader = loader;
        this.versionMatch = versionMatch;
        Caffeine<Object, Object> builder = Caffeine.newBuilder()
                .maximumSize(maximumSize)
                .recordStats();
        if (ticker != null) {
            builder.ticker(ticker);
        }
        this.cache = builder.build();
    }

    /** 主流程。 */
    public V get(K key) {
        Object dbVersion = versionSource.currentVersion(key);
        if (dbVersion == null) {
            // 无版本号 → 清掉缓存返回 null
            cache.invalidate(key);
            return null;
        }

        V cached = cache.getIfPresent(key);
        if (cached != null && versionMatch.test(cached, dbVersion)) {
            return cached;
        }

        return cache.asMap().compute(key, (k, cur) -> {
            if (cur != null && versionMatch.test(cur, dbVersion)) {
                return cur;
            }
            return loader.apply(k);
        });
    }

    /** 强制失效。 */
    public void evict(K key) {
        cache.invalidate(key);
    }

    /** 清全部。 */
    public void evictAll() {
        cache.invalidateAll();
    }

    public CacheStats stats() {
        return cache.stats();
    }
}
