package cn.renveren.starter.tools.lock;

/**
 * Lease lock storage backend abstraction.
 */
interface LeaseLockStore {

    /**
     * Acquire the lease when it is absent or has already expired before {@code nowMillis}.
     */
    boolean tryLock(String key, String token, long expireAtMillis, long nowMillis, long ttlMillis);

    /**
     * Extend the expiration only when {@code token} currently owns the lease.
     */
    boolean renew(String key, String token, long newExpireAtMillis, long ttlMillis);

    /**
     * Release the lease only when {@code token} currently owns it.
     */
    boolean unlock(String key, String token);
}
