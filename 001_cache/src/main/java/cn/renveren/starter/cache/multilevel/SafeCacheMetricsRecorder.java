/*
 * Wraps another recorder so that a RuntimeException thrown by any of its six callbacks is logged
 * at error level and swallowed. Metric failures therefore never reach the cache caller. Each
 * public method forwards to the matching delegate method through safeCall.
 */
package cn.renveren.starter.cache.multilevel;

import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 埋点（L1/L2/哨兵/load）抛出的 RuntimeException 全部吞掉并记录日志，不上抛。
 */
final class SafeCacheMetricsRecorder implements CacheMetricsRecorder {

    private static final Logger log = LoggerFactory.getLogger(SafeCacheMetricsRecorder.class);

    private final CacheMetricsRecorder delegate;

    SafeCacheMetricsRecorder(CacheMetricsRecorder delegate) {
        // A null delegate fails right away with NullPointerException rather than on the first
        // callback.
        this.delegate = Objects.requireNonNull(delegate, "delegate 不能为空");
    }

    @Override
    public void l1Hit() {
        safeCall("l1Hit", delegate::l1Hit);
    }

    @Override
    public void l1Miss() {
        safeCall("l1Miss", delegate::l1Miss);
    }

    @Override
    public void l2Hit() {
        safeCall("l2Hit", delegate::l2Hit);
    }

    @Override
    public void l2Miss() {
        safeCall("l2Miss", delegate::l2Miss);
    }

    @Override
    public void nullSentinelHit() {
        safeCall("nullSentinelHit", delegate::nullSentinelHit);
    }

    @Override
    public void load() {
        safeCall("load", delegate::load);
    }

    private void safeCall(String method, Runnable action) {
        try {
            action.run();
        } catch (RuntimeException ex) {
            // Error subclasses are not caught. The exception is passed as the final argument, so
            // SLF4J logs its stack trace as well as the message.
            log.error("[renveren-starter] 多级缓存埋点异常已隔离（不影响缓存调用语义）: method={}, recorder={}, cause={}",
                    method, delegate.getClass().getName(), ex.getMessage(), ex);
        }
    }
}
