package cn.renveren.starter.tools.warn;

import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.LongSupplier;

import org.slf4j.Logger;

/**
 * 按 key 分桶的限频告警器。
 *
 * <p>每个 key 独立维护一个时间窗口，互不影响。适合"按实例 / 按连接 / 按租户"分别限频等
 * 需要把不同来源的告警区分开的场景；当 key 的基数固定且较小时，比持有一堆
 * {@link WarnThrottled} 引用更简洁。</p>
 *
 * <pre>{@code
 * KeyedWarnThrottled warn = new KeyedWarnThrottled(60_000, log);
 * warn.tryWarn(nodeName, "节点 [{}] CPU 爆表：利用率={}%", nodeName, u);
 * }</pre>
 *
 * <p><strong>内存注意：</strong>桶会随 key 基数增长而持久存在，本类不做自动淘汰。若 key 基数可能
 * 持续增长（如按请求 id），请自带过期淘汰策略。</p>
 *
 * <p><strong>线程安全：</strong>是。每个 key 的窗口用 CAS 保证单写者。</p>
 */
public final class KeyedWarnThrottled {

    private final long minIntervalNanos;
    private final Logger log;
    private final LongSupplier nanoClock;
    private final Map<String, Window> windows = new ConcurrentHashMap<>();

    public KeyedWarnThrottled(long minIntervalMillis, Logger log) {
        this(minIntervalMillis, log, System::nanoTime);
    }

    /** 注入自定义时钟（纳秒单调时钟），便于测试。 */
    public KeyedWarnThrottled(long minIntervalMillis, Logger log, LongSupplier nanoClock) {
        if (minIntervalMillis < 0) {
            throw new IllegalArgumentException("minIntervalMillis 不能为负数: " + minIntervalMillis);
        }
        // The interval is kept in nanoseconds to match the clock; for example, 60_000 ms becomes
        // 60_000_000_000 ns.
        this.minIntervalNanos = minIntervalMillis * 1_000_000L;
        this.log = Objects.requireNonNull(log, "log");
        this.nanoClock = Objects.requireNonNull(nanoClock, "nanoClock");
    }

    /**
     * 针对 {@code key} 尝试打印一次 WARN。窗口内首次放行、其余抑制。
     *
     * @param key 告警分桶标识，不能为 null（允许空串，视作一个普通桶）
     * @param format SLF4J 占位格式
     * @param args 占位参数
     * @return 本次是否真的打印了
     */
    public boolean tryWarn(String key, String format, Object... args) {
        Objects.requireNonNull(key, "key");
        Objects.requireNonNull(format, "format");
        // Concurrent first calls for the same key share one Window. Buckets are never removed, so
        // windowCount only grows.
        Window window = windows.computeIfAbsent(key, k -> new Window());
        if (!window.tryAcquire(nanoClock.getAsLong(), minIntervalNanos)) {
            return false;
        }
        log.warn(format, args);
        return true;
    }

    /**
     * 针对 {@code key} 尝试占用一次放行机会，不打印日志。
     *
     * @return 放行时返回自上次放行以来被抑制的次数；被抑制时返回 -1
     */
    public long acquire(String key) {
        Objects.requireNonNull(key, "key");
        Window window = windows.computeIfAbsent(key, k -> new Window());
        return window.tryAcquireWithSuppressed(nanoClock.getAsLong(), minIntervalNanos);
    }

    /**
     * 指定 key 累计被抑制的次数（从未见过的 key 返回 0）。
     */
    public long suppressedCount(String key) {
        // This uses get rather than computeIfAbsent, so a query never creates a bucket. A null key
        // throws NullPointerException, because ConcurrentHashMap rejects null keys.
        Window window = windows.get(key);
        return window == null ? 0 : window.suppressedTotal.get();
    }

    /**
     * 已有窗口的 key 数量。
     */
    public int windowCount() {
        return windows.size();
    }

    private static final class Window {
        private final AtomicLong nextAllowedNanos = new AtomicLong(); // 从未告警过 => 0
        private final AtomicLong suppressedSinceLast = new AtomicLong();
        private final AtomicLong suppressedTotal = new AtomicLong();

        boolean tryAcquire(long nowNanos, long minIntervalNanos) {
            return tryAcquireWithSuppressed(nowNanos, minIntervalNanos) >= 0;
        }

        long tryAcquireWithSuppressed(long nowNanos, long minIntervalNanos) {
            for (;;) {
                long next = nextAllowedNanos.get();
                // The next == 0 check is needed because System.nanoTime can be negative, and then
                // the first call would fail nowNanos >= 0. With a zero interval, every call
                // passes.
                if (next == 0 || nowNanos >= next) {
                    // A failed CAS means another thread passed first. The loop rereads next, which
                    // normally leads to the suppressed branch.
                    if (nextAllowedNanos.compareAndSet(next, nowNanos + minIntervalNanos)) {
                        // This returns the count since the previous pass and resets it; it is 0 on
                        // the first pass. The total is never reset.
                        return suppressedSinceLast.getAndSet(0);
                    }
                } else {
                    suppressedSinceLast.incrementAndGet();
                    suppressedTotal.incrementAndGet();
                    return -1;
                }
            }
        }
    }
}
