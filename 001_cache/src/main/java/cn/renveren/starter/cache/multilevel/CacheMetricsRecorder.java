/*
 * Six callbacks for multi-level cache read outcomes: L1 hit or miss, L2 hit or miss, null sentinel
 * hit and load.
 */
package cn.renveren.starter.cache.multilevel;

/**
 * 多级缓存指标记录扩展点。
 *
 * <p>{@link #NOOP} 实现不依赖 Micrometer。
 */
public interface CacheMetricsRecorder {

    /**
     * Shared instance whose callbacks all do nothing, for use when no metrics backend is
     * configured.
     */
    CacheMetricsRecorder NOOP = new CacheMetricsRecorder() {
        @Override public void l1Hit() {}
        @Override public void l1Miss() {}
        @Override public void l2Hit() {}
        @Override public void l2Miss() {}
        @Override public void nullSentinelHit() {}
        @Override public void load() {}
    };

    void l1Hit();

    void l1Miss();

    void l2Hit();

    void l2Miss();

    void nullSentinelHit();

    void load();
}
