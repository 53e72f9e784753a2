package cn.renveren.starter.tools.warn;

import java.time.Clock;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 限频告警器：在给定最小间隔内只放行一次 {@code WARN}，其余调用被静默抑制并计数。
 *
 * <p>构造一次、多次调用、线程安全。</p>
 *
 * <pre>{@code
 * WarnThrottled warn = new WarnThrottled(60_000, log);
 * // 热循环里：每分钟最多一条，避免日志洪峰
 * warn.tryWarn("节点 [{}] 使用率={}% 超过上限", name, usage);
 * }</pre>
 *
 * <p><strong>线程安全：</strong>是。放行判定用一次 CAS 原子完成，多线程并发只有一个赢家。</p>
 */
public final class WarnThrottled {

    /** {@code lastWarnAtMillis} 的"从未告警"哨兵值。 */
    private static final long NEVER_WARNED = Long.MIN_VALUE;

    private static final Logger DEFAULT_LOGGER = LoggerFactory.getLogger(WarnThrottled.class);

    private final long minIntervalMillis;
    private final Logger log;
    private final Clock clock;

    private final AtomicLong lastWarnAtMillis = new AtomicLong(NEVER_WARNED);
    private final AtomicLong suppressed = new AtomicLong();

    public WarnThrottled(long minIntervalMillis) {
        this(minIntervalMillis, DEFAULT_LOGGER, Clock.systemUTC());
    }

    public WarnThrottled(long minIntervalMillis, Logger log) {
        this(minIntervalMillis, log, Clock.systemUTC());
    }

    /** 注入自定义时钟，便于测试（避免真正 sleep 等待窗口过期）。 */
    public WarnThrottled(long minIntervalMillis, Logger log, Clock clock) {
        if (minIntervalMillis < 0) {
            throw new IllegalArgumentException("minIntervalMillis 不能为负数: " + minIntervalMillis);
        }
        this.minIntervalMillis = minIntervalMillis;
        this.log = Objects.requireNonNull(log, "log");
        this.clock = Objects.requireNonNull(clock, "clock");
    }

    /**
     * 尝试打印一次 WARN。距上次放行不足一个窗口时被抑制。
     *
     * @param format SLF4J 占位格式
     * @param args 占位参数
     * @return 本次是否真的打印了
     */
    public boolean tryWarn(String format, Object... args) {
        Objects.requireNonNull(format, "format");
        // The clock is read once, so CAS retries compare against the same instant.
        long now = clock.millis();
        for (;;) {
            long last = lastWarnAtMillis.get();
            // last == NEVER_WARNED 或窗口已过 => 放行
            if (last != NEVER_WARNED && Math.abs(now - last) < minIntervalMillis) {
                suppressed.incrementAndGet();
                return false;
            }
            // A thread that loses the CAS rereads the winner's timestamp and is then suppressed,
            // even when its own clock reading is slightly earlier than the winner's.
            if (lastWarnAtMillis.compareAndSet(last, now)) {
                log.warn(format, args);
                return true;
            }
        }
    }

    /**
     * 累计被抑制的次数。适合配合一个定时任务周期性汇总打印，避免日志洪峰。
     */
    public long suppressedCount() {
        // This is a running total that is never reset.
        return suppressed.get();
    }

    /**
     * 最小间隔（毫秒）。
     */
    public long minIntervalMillis() {
        return minIntervalMillis;
    }
}
