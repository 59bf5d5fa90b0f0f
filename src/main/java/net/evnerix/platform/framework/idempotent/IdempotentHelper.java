/*
 * Lets a request through only if it can take a short-lived lock on a key built from who sent it,
 * where it went and a digest of its body. The interceptor calls getRequestIdentifier and hashBody
 * first, then tryLock. A second call with the same three parts before the lock expires returns
 * false. Locks are never released on purpose; they only lapse with time, in Redis or in a static
 * in-process map.
 */
package net.evnerix.platform.framework.idempotent;

import jakarta.annotation.Resource;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpSession;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.evnerix.platform.framework.common.WebOptUtils;
import net.evnerix.platform.framework.session.SessionDataUtils;
import net.evnerix.platform.system.po.UserInfo;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.stereotype.Component;
import org.springframework.util.DigestUtils;

/**
 * 幂等处理工具类
 * 提供基于Redis或本地缓存的幂等锁机制
 *
 * @neurocoder-meta
 * summary: 幂等处理工具类
 * keywords: [idempotent, idempotence, lock, cache]
 */
@Component
public class IdempotentHelper {

    @Resource
    private StringRedisTemplate stringRedisTemplate;

    /**
     * Defaults to false, so without the property every lock lives only in this process's memory
     * and other processes cannot see it.
     */
    @Value("${framework.idempotent.use-redis:false}")
    private boolean useRedis;

    private static final String KEY_PREFIX = "idempotent:";

    private static final int DEFAULT_EXPIRE_SECONDS = 5;

    /**
     * 本地缓存，用于存储幂等锁
     * key: 请求标识，value: 过期时间戳
     */
    private static final ConcurrentHashMap<String, Long> LOCAL_CACHE = new ConcurrentHashMap<>();

    /**
     * 尝试获取幂等锁
     *
     * @param identifier  请求标识（用户/会话/IP）
     * @param uri         请求URI
     * @param bodyHash    请求参数Hash
     * @param expireSeconds 过期时间（秒）
     * @return 是否获取锁成功
     */
    public boolean tryLock(String identifier, String uri, String bodyHash, int expireSeconds) {
        // For example, identifier "u:admin", uri "/order/save?id=3" and a body digest give
        // "idempotent:u:admin:/order/save?id=3:" followed by the digest.
        String key = KEY_PREFIX + identifier + ":" + uri + ":" + bodyHash;
        // A zero or negative duration falls back to five seconds.
        int expire = expireSeconds > 0 ? expireSeconds : DEFAULT_EXPIRE_SECONDS;

        if (useRedis) {
            return tryLockWithRedis(key, expire);
        } else {
            return tryLockWithLocalCache(key, expire);
        }
    }

    /**
     * 使用Redis获取锁
     */
    private boolean tryLockWithRedis(String key, int expireSeconds) {
        // setIfAbsent writes the key and its expiry in one command, so of two racing requests only
        // one sees true; a null reply counts as failure.
        Boolean success = stringRedisTemplate.opsForValue().setIfAbsent(key, "1", Duration.ofSeconds(expireSeconds));
        return Boolean.TRUE.equals(success);
    }

    /**
     * 使用本地缓存获取锁
     */
    private boolean tryLockWithLocalCache(String key, int expireSeconds) {
        long now = System.currentTimeMillis();
        long expireAt = now + expireSeconds * 1000L;

        // 清理过期的key
        cleanExpiredKeys(now);

        // 尝试设置
        Long existingExpireAt = LOCAL_CACHE.putIfAbsent(key, expireAt);
        if (existingExpireAt == null) {
            return true;
        }

        // 检查是否已过期
        if (existingExpireAt < now) {
            // An expired entry is taken over by compare-and-replace, so only one racing thread
            // wins; if cleanup removed it meanwhile, putIfAbsent gives the lock to the first
            // re-inserter. A lock taken at 1000 ms for 5 s holds 6000; a call at 7000 replaces it
            // with 12000.
            return LOCAL_CACHE.replace(key, existingExpireAt, expireAt)
                    || LOCAL_CACHE.putIfAbsent(key, expireAt) == null;
        }

        return false;
    }

    /**
     * 清理过期的key
     */
    private void cleanExpiredKeys(long now) {
        int count = 0;
        Iterator<Map.Entry<String, Long>> iterator = LOCAL_CACHE.entrySet().iterator();
        // At most 100 expired entries are removed per call, which bounds the work each lock
        // attempt adds.
        while (iterator.hasNext() && count < 100) {
            Map.Entry<String, Long> entry = iterator.next();
            if (entry.getValue() < now) {
                iterator.remove();
                count++;
            }
        }
    }

    /**
     * 获取请求标识（优先级：用户 -> 会话 -> IP）
     *
     * @param request HTTP请求
     * @return 请求标识
     */
    public String getRequestIdentifier(HttpServletRequest request) {
        // 1. 尝试获取登录用户
        UserInfo user = SessionDataUtils.getSessionUser(request);
        if (user != null && StringUtils.isNotBlank(user.getUserCode())) {
            return "u:" + user.getUserCode();
        }

        // 2. 尝试获取会话ID
        HttpSession session = request.getSession(false);
        // getSession(false) creates no session, so clients without one fall through to the IP.
        if (session != null) {
            return "s:" + session.getId();
        }

        // 3. 使用IP地址
        return "ip:" + WebOptUtils.getRequestAddr(request);
    }

    /**
     * 计算请求体Hash
     *
     * @param body 请求体字符串
     * @return MD5 Hash
     */
    public String hashBody(String body) {
        if (StringUtils.isBlank(body)) {
            // Every blank body gets this same marker, so blank-body requests from one sender to
            // one URI count as duplicates.
            return "empty";
        }
        return DigestUtils.md5DigestAsHex(body.getBytes(StandardCharsets.UTF_8));
    }
}
