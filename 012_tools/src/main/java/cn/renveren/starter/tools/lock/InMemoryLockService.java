/*
 * Provides in-process locks keyed by string. Each key maps to an owner and an absolute expiry in
 * milliseconds from the injected Clock. An expired holder is treated as absent: tryLock can take
 * it over, renew refuses it, and unlock removes it. Every change runs inside a single compute or
 * computeIfPresent call, so the check and the write happen together for that key.
 */
package cn.renveren.starter.tools.lock;

import java.time.Clock;
import java.time.Duration;
import java.util.concurrent.ConcurrentHashMap;

import org.jspecify.annotations.Nullable;

/**
 * 基于本地内存的锁服务实现
 * <p>
 * 使用 {@link ConcurrentHashMap} 存储锁信息，所有操作通过
 * {@link ConcurrentHashMap#compute} 等方法进行原子化，保证线程安全。
 *
 * <p>本实现为进程内锁，不具备分布式能力。</p>
 */
public class InMemoryLockService implements LockService {

	private record Holder(String owner, long expireAt) {
	}

	private final ConcurrentHashMap<String, Holder> locks = new ConcurrentHashMap<>();

	private final Clock clock;

	/**
	 * 创建内存锁服务，使用 {@link Clock#systemUTC()} 作为过期判定时钟。
	 */
	public InMemoryLockService() {
		// Tests can use the package-private constructor to pass a fixed or stepped Clock.
		this(Clock.systemUTC());
	}

	/**
	 * 创建内存锁服务，允许注入自定义时钟。
	 *
	 * @param clock 用于过期判定的时钟
	 */
	InMemoryLockService(Clock clock) {
		this.clock = clock;
	}

	@Override
	public boolean tryLock(String key, String owner, Duration ttl) {
		long now = this.clock.millis();
		long expireAt = now + ttl.toMillis();
		// An entry expiring exactly at now counts as free, because the check is <=.
		Holder result = this.locks.compute(key, (k, current) -> {
			if (current == null || current.expireAt() <= now) {
				return new Holder(owner, expireAt);
			}
			return current;
		});
		// Success means this call's holder was stored. An owner that already holds a live lock
		// gets false here, because the stored expireAt comes from the earlier call.
		return result.owner().equals(owner) && result.expireAt() == expireAt;
	}

	@Override
	public boolean renew(String key, String owner, Duration ttl) {
		long now = this.clock.millis();
		long newExpireAt = now + ttl.toMillis();
		boolean[] renewed = { false };
		// Only a live lock held by the same owner is extended, and the new expiry is measured from
		// now, not from the old expiry.
		this.locks.computeIfPresent(key, (k, current) -> {
			if (current.owner().equals(owner) && current.expireAt() > now) {
				renewed[0] = true;
				return new Holder(owner, newExpireAt);
			}
			return current;
		});
		return renewed[0];
	}

	/**
	 * 当前条目数量。
	 *
	 * @return ConcurrentHashMap 当前 size
	 */
	int mapSize() {
		return this.locks.size();
	}

	/**
	 * 返回指定 key 对应 Holder 的过期时间（毫秒时间戳）。
	 *
	 * @param key 锁键
	 * @return 过期时间戳（毫秒），不存在时返回 null
	 */
	@Nullable Long expireAtMillis(String key) {
		// Returns the stored value even after it has expired, since expired entries stay in the
		// map until a later call removes them.
		Holder holder = this.locks.get(key);
		return (holder == null) ? null : holder.expireAt();
	}

	@Override
	public boolean unlock(String key, String owner) {
		long now = this.clock.millis();
		boolean[] released = { false };
		// The owner's entry is always removed, but true is returned only if it had not yet
		// expired.
		this.locks.computeIfPresent(key, (k, current) -> {
			if (current.owner().equals(owner)) {
				released[0] = current.expireAt() > now;
				return null;
			}
			// A call from another owner leaves a live entry alone but removes an expired one,
			// which keeps the map from growing.
			return (current.expireAt() <= now) ? null : current;
		});
		return released[0];
	}

}
