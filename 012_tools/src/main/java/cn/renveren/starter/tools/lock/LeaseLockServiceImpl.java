/*
 * Hands out lease handles for a lock key by delegating each atomic step to a LeaseLockStore, which
 * the redis or inMemory factory picks. tryAcquire works out an expiry from the clock and the
 * configured TTL, builds a fresh owner token and asks the store to lock. On success it wraps key,
 * token and expiry in an inner Lease. The Lease later calls the store's renew and unlock with that
 * same token, so only the acquiring handle can extend or delete the entry. Store exceptions during
 * renew and release are logged: renew reports the lease as lost, and release leaves the entry to
 * expire by TTL.
 */
package cn.renveren.starter.tools.lock;

import java.time.Clock;
import java.util.UUID;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.redis.core.StringRedisTemplate;

/**
 * 租约式分布式执行服务实现。
 *
 * <p>获取、续期和所有权释放各自通过一个原子后端操作完成。每次获取都创建全新的
 * 随机执行者标识；同一 Java 对象的重复释放天然幂等，不同调用方或不同获取轮次都不可
 * 使用旧句柄修改新租约。
 *
 * <p>续期与释放的异常只记录日志：续期异常按「锁已丢失」返回 {@code false}，
 * 释放异常依赖 TTL 兜底过期。</p>
 */
public class LeaseLockServiceImpl implements LeaseLockService {

    private static final Logger log = LoggerFactory.getLogger(LeaseLockServiceImpl.class);

    private final LeaseLockStore store;
    private final LeaseLockProperties properties;
    /**
     * Supplies the current time for expiry stamps; both factories pass the UTC system clock, while
     * the package constructor accepts any clock.
     */
    private final Clock clock;

    /**
     * 通过 Redis 创建分布式租约服务。
     */
    public static LeaseLockService redis(StringRedisTemplate redisTemplate, LeaseLockProperties properties) {
        return new LeaseLockServiceImpl(new RedisLeaseLockStore(redisTemplate), properties, Clock.systemUTC());
    }

    /**
     * 创建当前机器内存租约服务。
     *
     * <p>仅用于单机部署或无需跨实例重复执行保护的场景；多实例部署需要 Redis 实现提供
     * 全局排他性。
     */
    public static LeaseLockService inMemory(LeaseLockProperties properties) {
        return new LeaseLockServiceImpl(new InMemoryLeaseLockStore(), properties, Clock.systemUTC());
    }

    /** 实例标识；全局租约会在其后加入每次获取唯一的随机后缀。 */
    private final String instanceId = UUID.randomUUID().toString();

    /**
     * 包级构造函数，供 Redis 与内存工厂共享租约编排逻辑，并允许测试注入
     * 确定时钟。
     */
    LeaseLockServiceImpl(LeaseLockStore store, LeaseLockProperties properties, Clock clock) {
        this.store = store;
        this.properties = properties;
        this.clock = clock;
    }

    @Override
    @Nullable
    public LockLease tryAcquire(String lockKey) {
        // Example: a 60 s TTL with the clock at 1,000 ms gives ttlMillis 60000 and expireAtMillis
        // 61000, the stamp later callers' now is compared against.
        long ttlMillis = properties.getTtl().toMillis();
        long nowMillis = clock.millis();
        long expireAtMillis = nowMillis + ttlMillis;
        // 每次获取都产生新执行者，旧句柄的续期/释放不能影响后续租约。
        String token = instanceId + ":" + UUID.randomUUID();

        // 获取与过期清理在同一后端操作中完成，成功后本实例才拥有保护执行窗口。
        boolean acquired = store.tryLock(lockKey, token, expireAtMillis, nowMillis, ttlMillis);
        // False means another token still owns an unexpired entry; null is the contention signal
        // that LeaseLockGuard turns into a skip.
        if (!acquired) {
            return null;
        }
        return new Lease(lockKey, token, expireAtMillis, ttlMillis);
    }

    /**
     * 单次成功获取形成的租约句柄。
     *
     * <p>每次后端操作都要证明 lockKey 与执行者标识同时匹配。
     */
    private final class Lease implements LockLease {

        private final String key;
        private final String token;
        private final long ttlMillis;

        /**
         * Written by renew, usually on the renewal thread, and read by expiresAtMillis from other
         * threads, hence volatile.
         */
        private volatile long expireAtMillis;
        /**
         * Starts true because a Lease exists only after a successful store lock; nothing sets it
         * back to true once cleared.
         */
        private volatile boolean held = true;

        private Lease(String key, String token, long expireAtMillis, long ttlMillis) {
            this.key = key;
            this.token = token;
            this.expireAtMillis = expireAtMillis;
            this.ttlMillis = ttlMillis;
        }

        @Override
        public String lockKey() {
            return key;
        }

        /** 是否仍被当前本地租约句柄标记为持有。 */
        @Override
        public boolean isHeld() {
            return held;
        }

        /** 最近一次成功获取或续期时记录的过期时间戳（毫秒）。 */
        @Override
        public long expiresAtMillis() {
            return expireAtMillis;
        }

        @Override
        public boolean renew() {
            // Skipping the store after loss or release stops a late scheduled tick from extending
            // a lease this handle no longer owns.
            if (!held) {
                return false;
            }
            try {
                long nowMillis = clock.millis();
                // The new expiry counts from now, not from the old expiry: a renewal at 20,000 ms
                // with a 60,000 ms TTL yields 80,000.
                long newExpireAtMillis = nowMillis + ttlMillis;
                // 后端原子校验归属，拒绝续期已丢失的旧句柄。
                if (store.renew(key, token, newExpireAtMillis, ttlMillis)) {
                    expireAtMillis = newExpireAtMillis;
                    return true;
                }
                // 后端拒绝表示归属已经变化；本地句柄不能继续声明持有。
                held = false;
                return false;
            } catch (RuntimeException ex) {
                // 对调用方表现为丢失，防止后续阶段假设租约仍然覆盖执行窗口。
                held = false;
                log.error("[renveren] 分布式锁续期异常，按「锁已丢失」处理：key={}", key, ex);
                return false;
            }
        }

        @Override
        public void release() {
            // 本地状态优先转变，避免释放失败后仍被判为可续期。
            held = false;
            try {
                // 仍携带执行者标识：锁已过期并被新句柄接管时不会误删。
                boolean released = store.unlock(key, token);
                // False means the key was already gone or owned by another token; only the debug
                // log differs.
                if (released) {
                    log.debug("[renveren] 分布式锁已释放：key={}", key);
                }
            } catch (RuntimeException ex) {
                // 释放失败降级依赖 TTL，不让清理异常影响业务成败。
                log.error("[renveren] 分布式锁释放失败（将由 TTL 兜底过期）：key={}", key, ex);
            }
        }
    }
}
