/*
 * Static facade that forwards every cache call to one CacheService bean taken from the Spring
 * context on first use. Each public method calls cacheService(), which stores the bean in a shared
 * static field so later calls read it without taking the lock. Return values pass straight through
 * from the bean.
 */
package cn.renveren.starter.cache.util;

import cn.renveren.starter.cache.core.CacheService;
import cn.renveren.starter.core.util.SpringUtils;

import java.time.Duration;
import java.util.Collection;
import java.util.function.Supplier;

import org.jspecify.annotations.Nullable;

public final class CacheUtils {

	/**
	 * Volatile so that threads reading outside the lock see the reference assigned in cacheService()
	 * only after it is fully published.
	 */
	private static volatile @Nullable CacheService cacheService;

	private CacheUtils() {
	}

	// Lazily resolves the CacheService bean once, using double-checked locking.
	private static CacheService cacheService() {
		// Reading the volatile field once into a local means the null check and the return use the
		// same reference.
		CacheService current = cacheService;
		if (current == null) {
			synchronized (CacheUtils.class) {
				// The field is re-read under the lock because another thread may have assigned it
				// while this one waited; without this, getBean would run again.
				current = cacheService;
				if (current == null) {
					current = SpringUtils.getBean(CacheService.class);
					// The field is written only after the bean is obtained, so other threads see
					// either null or the finished reference.
					cacheService = current;
				}
			}
		}
		return current;
	}

	public static void set(String key, Object value) {
		cacheService().set(key, value);
	}

	public static void set(String key, Object value, Duration timeout) {
		cacheService().set(key, value, timeout);
	}

	public static boolean setIfAbsent(String key, Object value, Duration timeout) {
		return cacheService().setIfAbsent(key, value, timeout);
	}

	public static <T> @Nullable T get(String key, Class<T> type) {
		return cacheService().get(key, type);
	}

	public static boolean delete(String key) {
		return cacheService().delete(key);
	}

	public static boolean compareAndDelete(String key, Object expected) {
		return cacheService().compareAndDelete(key, expected);
	}

	public static long delete(Collection<String> keys) {
		return cacheService().delete(keys);
	}

	public static boolean exists(String key) {
		return cacheService().exists(key);
	}

	public static boolean expire(String key, Duration timeout) {
		return cacheService().expire(key, timeout);
	}

	public static long increment(String key, long delta) {
		return cacheService().increment(key, delta);
	}

	public static <T> @Nullable T getOrLoad(String key, Class<T> type, Supplier<T> loader, Duration ttl) {
		return cacheService().getOrLoad(key, type, loader, ttl);
	}

	public static <T> @Nullable T getOrLoad(String key, Supplier<T> loader, Duration ttl) {
		return cacheService().getOrLoad(key, loader, ttl);
	}

}
