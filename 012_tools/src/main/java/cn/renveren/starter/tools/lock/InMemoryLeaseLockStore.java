/*
 * Keeps lease locks in a map of token and expiry. tryLock replaces an entry only when it is
 * missing or its expiry is no later than the given now, while renew and unlock act only when the
 * token matches. The caller supplies every timestamp; ttlMillis is accepted but not read.
 */
package cn.renveren.starter.tools.lock;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 单实例租约锁存储。
 *
 * <p>
 * 锁条目以 Map 保存，利用 {@code ConcurrentHashMap.compute} 提供的每键
 * 原子性依次完成「读取→判定→写入」。条目无单独的 TTL 机制，
 * 「是否存在且未过期」完全由写入的 {@code expireAtMillis} 与传入的
 * 当前时间比较决定。
 * </p>
 *
 * <p>
 * 仅适用于单实例场景。
 * </p>
 */
class InMemoryLeaseLockStore implements LeaseLockStore {

	private record Entry(String token, long expireAtMillis) {
	}

	private final Map<String, Entry> locks = new ConcurrentHashMap<>();

	@Override
	public boolean tryLock(String key, String token, long expireAtMillis, long nowMillis, long ttlMillis) {
		AtomicBoolean acquired = new AtomicBoolean(false);
		// The flag is set inside compute because compute returns the stored entry, which cannot by
		// itself tell a kept entry from a new one.
		this.locks.compute(key, (k, existing) -> {
			if (existing != null && existing.expireAtMillis() > nowMillis) {
				return existing;
			}
			acquired.set(true);
			return new Entry(token, expireAtMillis);
		});
		return acquired.get();
	}

	@Override
	public boolean renew(String key, String token, long newExpireAtMillis, long ttlMillis) {
		AtomicBoolean renewed = new AtomicBoolean(false);
		// The stored expiry is not checked here, so a matching token can extend a lease that has
		// already lapsed, as long as no other token has taken the key first.
		this.locks.computeIfPresent(key, (k, existing) -> {
			if (existing.token().equals(token)) {
				renewed.set(true);
				return new Entry(token, newExpireAtMillis);
			}
			return existing;
		});
		return renewed.get();
	}

	@Override
	public boolean unlock(String key, String token) {
		AtomicBoolean removed = new AtomicBoolean(false);
		// Returning null from the remapping function removes the entry; a mismatched token leaves
		// it untouched.
		this.locks.computeIfPresent(key, (k, existing) -> {
			if (existing.token().equals(token)) {
				removed.set(true);
				return null;
			}
			return existing;
		});
		return removed.get();
	}

}
