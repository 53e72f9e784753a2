/*
 * Lease service whose tryAcquire always returns a new handle, so every caller runs its task; the
 * handle reports itself held, never expiring, and its renew and release change nothing.
 */
package cn.renveren.starter.tools.lock;

/**
 * 显式放行语义的租约实现。
 *
 * <p>每次获取都成功；它不协调跨实例或同一进程内的并发执行，需要保护同一业务资源时，
 * 必须由上层选择数据库状态推进、版本号或唯一约束等实体级机制。</p>
 */
public class NoopLeaseLockService implements LeaseLockService {

    @Override
    public LockLease tryAcquire(String lockKey) {
        return new NoopLease(lockKey);
    }

    /**
     * 恒定成功的空租约，仅回显请求的锁键。
     *
     * <p>它没有记录持有者，因此多次获取都会成功，续期和释放也都是无副作用操作。
     */
    private static final class NoopLease implements LockLease {

        private final String lockKey;

        private NoopLease(String lockKey) {
            this.lockKey = lockKey;
        }

        @Override
        public String lockKey() {
            return lockKey;
        }

        @Override
        public boolean isHeld() {
            return true;
        }

        @Override
        public long expiresAtMillis() {
            // Long.MAX_VALUE stands for a lease that never expires, consistent with renew always
            // reporting success.
            return Long.MAX_VALUE;
        }

        @Override
        public boolean renew() {
            return true;
        }

        @Override
        public void release() {
            // No owned lease to release.
        }
    }
}
