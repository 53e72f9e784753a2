package cn.renveren.starter.tools.lock;

import java.time.Duration;

/**
 * 内部分布式锁存储SPI。
 * <p>
 * 业务代码应通过 {@link LeaseLockService} 或 {@link LeaseLockGuard} 使用租约能力；本接口负责把
 * 获取、续期和释放映射到 Redis 等后端的原子操作。
 *
 */
public interface LockService {

    /**
     * 获取分布式锁。
     * @param key   锁键
     * @param value 锁持有值
     * @param ttl   锁过期时间
     * @return 获取成功返回true，已被占用返回false
     */
    boolean tryLock(String key, String value, Duration ttl);

    /**
     * 续期分布式锁。
     * @param key   锁键
     * @param value 锁持有值
     * @param ttl   新的过期时间
     * @return 当前持有者匹配且续期成功返回true，否则false
     */
    boolean renew(String key, String value, Duration ttl);

    /**
     * 释放分布式锁。
     * @param key   锁键
     * @param value 锁持有值
     * @return 当前持有者匹配且释放成功返回true，否则false
     */
    boolean unlock(String key, String value);
}
