package net.evnerix.platform.framework.cache;

import com.github.benmanes.caffeine.cache.CacheLoader;
import com.github.benmanes.caffeine.cache.Caffeine;
import com.github.benmanes.caffeine.cache.LoadingCache;
import com.github.benmanes.caffeine.cache.Ticker;
import com.github.benmanes.caffeine.cache.stats.CacheStats;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;

/**
 * {@code (K, V)} 形式的可刷新缓存封装，统一 Caffeine 的两种常用模式：TTL 硬过期
 * 与 refreshAfter 静默刷新。
 *
 * <h3>两种模式</h3>
 * <ul>
 *   <li><b>{@code ttl(ttlSeconds)}</b> —— 硬期限模式：超过 base + jitter 后，下次读取
 *       会同步重新 {@code loader}。</li>
 *   <li><b>{@code refreshing(refreshSeconds, expireSeconds)}</b> —— refreshAfter 模式：
 *       超过 refresh 后首次访问异步刷新、返回旧值；超过 expire 后退化为硬过期。</li>
 * </ul>
 *
 * <h3>抖动</h3>
 * <p>仅 ttl 模式生效。{@code jitterRatio} 给 TTL 加 ±抖动，打散一批同刻加载
 * 的 key 的过期时间，防缓存雪崩。
 *
 * <h3>容量</h3>
 * <p>条目数上限靠 {@code maximumSize} 限定，满后由 Caffeine 淘汰。
 *
 * @param <K> 键类型
 * @param <V> 值类型
 */
public class RefreshableCache<K, V> {

    private final LoadingCache<K, V> cache;
    private final AtomicReference<Duration> freshPeriod;
    private final V nullFallback;

    private RefreshableCache(LoadingCache<K, V> cache,
                             AtomicReference<Duration> freshPeriod,
                             V nullFallback) {
        this.cache = cache;
        this.freshPeriod = freshPeriod;
        this.nullFallback = nullFallback;
    }

    /**
     * 创建构造器。
     *
     * @param loader       加载函数；抛 RuntimeException 时按未加载处理
     * @param nullFallback 加载结果为空时返回的值
     * @return 构造器
     */
    public static <K, V> Builder<K, V> builder(Function<K, V> loader, V nullFallback) {
        return new Builder<>(loader, nullFallback);
    }

    /** 创建 ttl 硬过期模式的缓存。 */
    public static <K, V> RefreshableCache<K, V> ttl(Function<K, V> loader,
                                                    long ttlSeconds,
                                                    V nullFallback) {
        return builder(loader, nullFallback).ttl(ttlSeconds).build();
    }

    /** 创建 refreshAfter 模式的缓存。 */
    public static <K, V> RefreshableCache<K, V> refreshing(Function<K, V> loader,
                                                           long refreshSeconds,
                                                           long expireSeconds,
                                                           V nullFallback) {
        return builder(loader, nullFallback)
                .refreshing(refreshSeconds, expireSeconds)
                .build();
    }

    /** 主流程：读单条，缺失 / 错误降级到 {@code nullFallback}。 */
    public V getCachedValue(K key) {
        V v = cache.get(key);
        return v != null ? v : nullFallback;
    }

    /** 主动刷新某 key。 */
    public void evictIdentifiedCache(K key) {
        cache.invalidate(key);
    }

    /** 清空全部。 */
    public void evictCache() {
        cache.invalidateAll();
    }

    /** 热更新 ttl 模式的 base TTL（秒）。 */
    public void setFreshPeriod(long period) {
        freshPeriod.set(Duration.ofSeconds(period));
    }

    /** 触发清理（一般无需手动调用）。 */
    public void cleanUp() {
        cache.cleanUp();
    }

    /** 命中/未命中统计。 */
    public CacheStats stats() {
        return cache.stats();
    }

    /** 可插拔构造器，避免 static-factory 爆炸。 */
    public static class Builder<K, V> {
        private final Function<K, V> loader;
        private final V nullFallback;
        private long maximumSize = 10_000L;
        private Ticker ticker;
        private Duration ttl;
        private Duration refreshAfter;
        private Duration expireAfter;
        private double jitter;

        private Builder(Function<K, V> loader, V nullFallback) {
            this.loader = loader;
            this.nullFallback = nullFallback;
            this.jitter = 0.0;
        }

        /** 启用 ttl 硬过期模式；与 {@link #refreshing} 同时设置时以 ttl 为准。 */
        public Builder<K, V> ttl(long ttlSeconds) {
            this.ttl = Duration.ofSeconds(ttlSeconds);
            return this;
        }

        /** 启用 refreshAfter / expireAfter 模式。 */
        public Builder<K, V> refreshing(long refreshSeconds, long expireSeconds) {
            this.refreshAfter = Duration.ofSeconds(refreshSeconds);
            this.expireAfter = Duration.ofSeconds(expireSeconds);
            return this;
        }

        /** 抖动比例；仅 ttl 模式生效。 */
        public Builder<K, V> jitter(double ratio) {
            this.jitter = ratio;
            return this;
        }

        /** 最大条目数。 */
        public Builder<K, V> maximumSize(long n) {
            this.maximumSize = n;
            return this;
        }

        /** 注入 Ticker；测试用。 */
        public Builder<K, V> ticker(Ticker t) {
            this.ticker = t;
            return this;
        }

        /** 终结化 —— 根据前置设置选模式。 */
        public RefreshableCache<K, V> build() {
            if (ttl == null && refreshAfter == null) {
                throw new IllegalStateException("必须指定 ttl 或 refreshing 模式");
            }
            Duration base = ttl != null ? ttl : refreshAfter;
            AtomicReference<Duration> freshPeriod = new AtomicReference<>(base);

            Caffeine<Object, Object> builder = Caffeine.newBuilder()
                    .maximumSize(maximumSize)
                    .recordStats();
            if (ticker != null) {
                builder.ticker(ticker);
            }

            if (ttl != null) {
                builder.expireAfter(new JitterExpiry<>(freshPeriod::get, jitter));
            } else {
                builder.refreshAfterWrite(refreshAfter);
                if (expireAfter != null) {
                    builder.expireAfterWrite(expireAfter);
                }
            }

            CacheLoader<K, V> cacheLoader = k -> {
                try {
                    return loader.apply(k);
                } catch (RuntimeException ignore) {
                    return null;
                }
            };

            return new RefreshableCache<>(builder.build(cacheLoader), freshPeriod, nullFallback);
        }
    }
}
