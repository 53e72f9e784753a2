/*
 * Records multi-level cache events as Micrometer counters for a single cache name. The factory
 * method of registers six counters up front. Four of them share the requests metric and are told
 * apart by level and result tags, and two separate metrics count null sentinel hits and loads.
 * Every counter is tagged with the cache name. Each callback then only increments its prebuilt
 * counter, so recording does no lookups or tag building.
 */
package cn.renveren.starter.cache.multilevel;

import io.micrometer.core.instrument.Counter;
import io.micrometer.core.instrument.MeterRegistry;

/**
 * 多级缓存 Micrometer 指标记录器。
 *
 * <p>Counter 在创建时注册一次，运行期命中路径只执行 {@code increment()}。
 * 指标标签只包含 cache、level、result。
 */
public final class MicrometerCacheMetrics implements CacheMetricsRecorder {

    static final String REQUESTS_METRIC = "renveren.cache.requests";
    static final String NULL_SENTINEL_METRIC = "renveren.cache.null.sentinel.hits";
    static final String LOADS_METRIC = "renveren.cache.loads";

    private final Counter l1Hits;
    private final Counter l1Misses;
    private final Counter l2Hits;
    private final Counter l2Misses;
    private final Counter nullSentinelHits;
    private final Counter loads;

    private MicrometerCacheMetrics(Counter l1Hits, Counter l1Misses, Counter l2Hits,
                                   Counter l2Misses, Counter nullSentinelHits, Counter loads) {
        this.l1Hits = l1Hits;
        this.l1Misses = l1Misses;
        this.l2Hits = l2Hits;
        this.l2Misses = l2Misses;
        this.nullSentinelHits = nullSentinelHits;
        this.loads = loads;
    }

    /**
     * Micrometer's register returns the existing counter when the name and tags are already in the
     * registry. Calling this twice for the same cache therefore shares one set of counts.
     */
    public static MicrometerCacheMetrics of(MeterRegistry registry, String cacheName) {
        return new MicrometerCacheMetrics(
                requests(registry, cacheName, "l1", "hit"),
                requests(registry, cacheName, "l1", "miss"),
                requests(registry, cacheName, "l2", "hit"),
                requests(registry, cacheName, "l2", "miss"),
                Counter.builder(NULL_SENTINEL_METRIC)
                        .tag("cache", cacheName)
                        .description("多级缓存 L1 空值哨兵拦截次数（防穿透阻断）")
                        .register(registry),
                Counter.builder(LOADS_METRIC)
                        .tag("cache", cacheName)
                        .description("多级缓存触发 L2 getOrLoad 装载的次数")
                        .register(registry)
        );
    }

    /**
     * Example: level "l2" with result "miss" yields renveren.cache.requests tagged cache=name,
     * level=l2, result=miss.
     */
    private static Counter requests(MeterRegistry registry, String cacheName, String level, String result) {
        return Counter.builder(REQUESTS_METRIC)
                .tag("cache", cacheName)
                .tag("level", level)
                .tag("result", result)
                .description("多级缓存读请求次数")
                .register(registry);
    }

    /**
     * Each callback maps one to one onto a counter built in of.
     */
    @Override public void l1Hit() { l1Hits.increment(); }
    @Override public void l1Miss() { l1Misses.increment(); }
    @Override public void l2Hit() { l2Hits.increment(); }
    @Override public void l2Miss() { l2Misses.increment(); }
    @Override public void nullSentinelHit() { nullSentinelHits.increment(); }
    @Override public void load() { loads.increment(); }
}
