package net.evnerix.platform.framework.cache;

import com.github.benmanes.caffeine.cache.Caffeine;
import com.github.benmanes.caffeine.cache.LoadingCache;
import com.github.benmanes.caffeine.cache.stats.CacheStats;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.time.Duration;
import java.util.function.Supplier;

/**
 * 缓存 "一个零入参供应函数的返回值" 的通用工具 —— 看似单值、实为单键的缓存。
 *
 * 与 {@link RefreshableCache} 的区别：
 *   - {@link RefreshableCache} 是"按 key 缓存的加载函数"
 *   - {@code CachedSupplier<T>} 是"零入参的供应函数"，缓存的是该 supplier 的整个返回值
 *
 * <p>调 {@link #evict()} 刷新；不调用也会按 {@code ttlSeconds} 自然过期。
 *
 * <p><b>线程安全</b>：底层 Caffeine 提供并发保证。
 */
public class CachedSupplier<T> {

    private static final String KEY = "_";

    private static final Logger logger = LoggerFactory.getLogger(CachedSupplier.class);

    private final LoadingCache<String, T> cache;

    private final T nullFallback;

    /**
     * @param supplier         回源函数；允许返回 null（缓存为 fallback 值）
     * @param ttlSeconds       写后 TTL（秒）；&lt;= 0 表示永久缓存
     * @param nullFallback     supplier 返回 null 或抛 RuntimeException 时使用的 fallback
     */
    public CachedSupplier(Supplier<T> supplier, long ttlSeconds, T nullFallback) {
        Caffeine<Object, Object> builder = Caffeine.newBuilder().recordStats();
        if (ttlSeconds > 0) {
            builder.expireAfterWrite(Duration.ofSeconds(ttlSeconds));
        }
        this.nullFallback = nullFallback;
        this.cache = builder.build(key -> {
            T v = supplier.get();
            return v != null ? v : nullFallback;
        });
    }

    /** 返回缓存后的全量结果；缺失时触发回源。 */
    public T get() {
        try {
            return cache.get(KEY);
        } catch (RuntimeException e) {
            logger.warn("CachedSupplier load failed; returning fallback without caching", e);
            return nullFallback;
        }
    }

    /** 强制失效；下一次 {@link #get()} 重新回源。 */
    public void evict() {
        cache.invalidateAll();
    }

    /** 命中统计 —— 调试 / 暴露指标用。 */
    public CacheStats stats() {
        return cache.stats();
    }
}
