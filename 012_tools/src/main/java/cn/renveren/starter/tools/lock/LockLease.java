/*
 * Handle for one held lease; close delegates to release, so try-with-resources frees the lock, and
 * renew keeps expiresAtMillis current.
 */
package cn.renveren.starter.tools.lock;

/**
 * 分布式锁租约句柄。
 *
 * <p>它封装了单次锁持有的随机持有者标识，是续期与释放的唯一凭证。
 */
public interface LockLease extends AutoCloseable {

    /** 租约保护的完整锁键。 */
    String lockKey();

    /** 本地租约是否仍认为自己持有锁；它不能替代服务端的原子检查。 */
    boolean isHeld();

    /** 最近一次成功获取或续期后的过期时间戳（毫秒）。 */
    long expiresAtMillis();

    /** 原子校验并续期服务端锁；成功后刷新本地过期时间。 */
    boolean renew();

    /** 按执行者标识释放锁；已经过期或被接管时不会删除新的持有者。 */
    void release();

    @Override
    default void close() {
        release();
    }
}
