/*
 * Keeps a per-instance ConcurrentHashMap of entries with a nanoTime deadline in front of
 * CacheService. getOrLoad checks the local map, then Redis, then the loader; it writes loader
 * results to Redis and each outcome, null included, to the local map with the same ttl. evict
 * removes the key from Redis and locally, then publishes a length-prefixed message naming this
 * instance and the key. invalidateLocalOnly is the receiving instance's hook and clears only the
 * local map.
 */
package cn.renveren.starter.cache.multilevel;

import cn.renveren.starter.cache.core.CacheService;

import java.time.Duration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import org.jspecify.annotations.Nullable;

/**
 * 多级缓存：进程内 L1（条目按给定 ttl 过期）在前，{@link CacheService}（Redis）作为 L2。
 *
 * <p>loader 返回 null 时 L1 记空值哨兵，ttl 内不再穿透到 L2 与 loader。
 * {@link #evict} 通过 {@link CacheInvalidationPublisher} 通知其它实例清除各自的 L1。</p>
 */
public class MultiLevelCacheService {

    /** L1 空值哨兵。 */
    private static final Object NULL_SENTINEL = new Object();

    private final CacheService l2;
    private final String instanceId;
    private final CacheMetricsRecorder metrics;
    private final CacheInvalidationPublisher publisher;
    private final Map<String, LocalEntry> l1 = new ConcurrentHashMap<>();

    public MultiLevelCacheService(CacheService l2, String instanceId, CacheMetricsRecorder metrics,
                                  CacheInvalidationPublisher publisher) {
        this.l2 = l2;
        this.instanceId = instanceId;
        // Metric calls are wrapped so that a failing recorder does not break reads, as
        // MultiLevelCacheTest checks with a throwing proxy.
        this.metrics = new SafeCacheMetricsRecorder(metrics);
        this.publisher = publisher;
    }

    /** 本实例标识，清除消息据此识别来源。 */
    public String getInstanceId() {
        return instanceId;
    }

    public <T> @Nullable T getOrLoad(String key, Class<T> type, Supplier<@Nullable T> loader, Duration ttl) {
        LocalEntry entry = l1.get(key);
        // Subtracting before comparing keeps the check right even if nanoTime wraps around.
        if (entry != null && entry.expireAtNanos - System.nanoTime() > 0) {
            if (entry.value == NULL_SENTINEL) {
                metrics.nullSentinelHit();
                return null;
            }
            metrics.l1Hit();
            return type.cast(entry.value);
        }
        metrics.l1Miss();
        T value = l2.get(key, type);
        if (value != null) {
            metrics.l2Hit();
        } else {
            metrics.l2Miss();
            metrics.load();
            value = loader.get();
            if (value != null) {
                l2.set(key, value, ttl);
            }
        }
        // An expired entry stays in the map until this put replaces it or the key is removed; a
        // null result is stored as the sentinel.
        l1.put(key, new LocalEntry(value == null ? NULL_SENTINEL : value, System.nanoTime() + ttl.toNanos()));
        return value;
    }

    /** 删除 L2 与本机 L1，并通知其它实例清除 L1。 */
    public void evict(String key) {
        l2.delete(key);
        l1.remove(key);
        // Example: id "node1" and key "user:42" give "5:node1user:42"; the length prefix lets the
        // receiver split the id from the key even when either contains a colon.
        publisher.publish(instanceId.length() + ":" + instanceId + key);
    }

    /** 仅清除本机 L1（收到其它实例的清除消息时调用）。 */
    public void invalidateLocalOnly(String key) {
        l1.remove(key);
    }

    private record LocalEntry(Object value, long expireAtNanos) {
    }
}
