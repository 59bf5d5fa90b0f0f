package net.evnerix.platform.framework.cache;

import com.github.benmanes.caffeine.cache.Expiry;

import java.time.Duration;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.Supplier;

/**
 * Caffeine 的可变-过期策略，TTL 自带抖动，用于防缓存雪崩。
 *
 * <p>base TTL 由 {@code baseTtl} 实时提供（天然支持运行期改写）；每次计算过期时在
 * {@code [1-jitterRatio, 1+jitterRatio)} 区间内随机缩放，使多条同批写入的条目不会
 * 同时集中过期。
 *
 * <p>设计要点：
 * <ul>
 *   <li>{@link #expireAfterRead} 返回原 duration（不续期）—— 走 TTL 而不是 TTI 语义。</li>
 *   <li>{@link #expireAfterCreate} 与 {@link #expireAfterUpdate} 都重新抖动。</li>
 *   <li>base TTL 通过 {@link Supplier} 提供，运行期可动态变更。</li>
 * </ul>
 *
 * @param <K> 键类型
 * @param <V> 值类型
 */
public class JitterExpiry<K, V> implements Expiry<K, V> {

    private final Supplier<Duration> baseTtl;
    private final double jitterRatio;

    /**
     * @param baseTtl     base TTL 提供函数（运行期可改写）
     * @param jitterRatio 抖动比例（0.10 = ±10%）；&lt;= 0 时退化为固定 TTL
     */
    public JitterExpiry(Supplier<Duration> baseTtl, double jitterRatio) {
        this.baseTtl = baseTtl;
        this.jitterRatio = jitterRatio;
    }

    private long jitteredNanos() {
        long base = baseTtl.get().toNanos();
        if (base <= 0L) {
            return 0L;
        }
        if (jitterRatio <= 0.0) {
            return base;
        }
        double factor = 1.0 + ThreadLocalRandom.current()
                .nextDouble(-jitterRatio, jitterRatio);
        return (long) (base * factor);
    }

    @Override
    public long expireAfterCreate(K key, V value, long currentTime) {
        return jitteredNanos();
    }

    @Override
    public long expireAfterUpdate(K key, V value, long currentTime, long currentDuration) {
        return jitteredNanos();
    }

    @Override
    public long expireAfterRead(K key, V value, long currentTime, long currentDuration) {
        return currentDuration;
    }
}
