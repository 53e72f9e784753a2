package cn.renveren.starter.tools.lock;

import cn.renveren.starter.core.util.LogSanitizer;

import io.micrometer.core.instrument.Counter;
import io.micrometer.core.instrument.MeterRegistry;

import java.util.function.Supplier;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 定时任务分布式租约锁的执行门面（基础能力，供所有业务复用）。
 *
 * <p>把「获取锁 → 成功则执行任务并**自动续期** → 任务结束**必定释放**；获取失败则**跳过**本次执行」
 * 这一组合固化为一个方法，业务定时任务线程只需写 {@code guard.runExclusively(lockName, () -> {...})}，
 * 锁名空间、TTL、续期周期等语义由组件统一保证，避免各业务重复拼装（且容易漏释放）。</p>
 *
 * <p><b>语义</b>：</p>
 * <ul>
 *   <li>多实例同时触发时只有取得锁的实例执行，其余跳过。</li>
 *   <li>持锁期间后台自动续期到任务结束，<b>任务执行时长不受锁 TTL 约束</b>；实例崩溃则续期停止、
 *       锁自然过期由其它实例接管。</li>
 *   <li>{@code lockName} 天然隔离不同任务，业务方只需保证每个定时任务用<b>自己稳定唯一</b>的名字。</li>
 * </ul>
 */
public class LeaseLockGuard {

    private static final Logger log = LoggerFactory.getLogger(LeaseLockGuard.class);

    /** 跳过次数指标后缀（因锁已被其它实例持有而未执行）。 */
    public static final String METRIC_SKIPPED_SUFFIX = ".skipped";
    /** 锁后端不可用且按 fail-open 继续执行的保护指标后缀。 */
    public static final String METRIC_UNAVAILABLE_SUFFIX = ".unavailable";
    /** 运行中续期失败而继续执行的保护指标后缀。 */
    public static final String METRIC_RENEW_FAILED_SUFFIX = ".renew.failed";

    /** 租约锁服务。 */
    private final LeaseLockService leaseLockService;

    /** 长任务续期调度器。 */
    private final LeaseRenewalScheduler renewalScheduler;

    /** 租约锁配置。 */
    private final LeaseLockProperties properties;

    /** 可选的保护运行指标出口。 */
    private final @Nullable MeterRegistry meterRegistry;

    /**
     * @param leaseLockService  租约锁服务
     * @param renewalScheduler  续期定时调度器
     * @param properties        组件配置（取续期间隔）
     */
    public LeaseLockGuard(LeaseLockService leaseLockService,
                          LeaseRenewalScheduler renewalScheduler,
                          LeaseLockProperties properties) {
        this(leaseLockService, renewalScheduler, properties, null);
    }

    /** 构造并允许显式注入指标出口；{@code null} 表示不记录指标。 */
    public LeaseLockGuard(LeaseLockService leaseLockService,
                          LeaseRenewalScheduler renewalScheduler,
                          LeaseLockProperties properties,
                          @Nullable MeterRegistry meterRegistry) {
        this.leaseLockService = leaseLockService;
        this.renewalScheduler = renewalScheduler;
        this.properties = properties;
        this.meterRegistry = meterRegistry;
    }

    /**
     * 以分布式排他 + 自动续期保护地执行无返回值的定时任务。
     *
     * @param lockName 任务锁名（业务自定、全局唯一；同一定时任务恒定同一个值）
     * @param task     实际任务
     * @return {@code true} 表示本实例执行了任务；{@code false} 表示因未取得锁而跳过
     */
    public boolean runExclusively(String lockName, Runnable task) {
        LeaseLockOutcome<Boolean> outcome = callExclusively(lockName, () -> {
            task.run();
            return Boolean.TRUE;
        });
        return outcome.executed();
    }

    /**
     * 以分布式排他 + 自动续期保护地执行有返回值的定时任务。
     *
     * <p>任务异常会向上传播（供调用方观测）；但<b>续期失败与锁释放失败</b>只记录日志不抛出，
     * 且无论任务成败，释放动作都会执行（在 {@code finally} 中）。</p>
     */
    public <T> LeaseLockOutcome<T> callExclusively(String lockName, Supplier<T> task) {
        // The key is the prefix and lockName joined with nothing between them. For example,
        // "renveren:lease-lock:" + "daily-report" gives "renveren:lease-lock:daily-report".
        String lockKey = properties.getKeyPrefix() + lockName;
        LockLease lease;
        try {
            lease = leaseLockService.tryAcquire(lockKey);
        } catch (RuntimeException ex) {
            // Fail-closed: a backend error reaches the caller, and the task does not run.
            if (!properties.isFailOpen()) {
                throw ex;
            }
            count(METRIC_UNAVAILABLE_SUFFIX, lockName);
            log.error("[renveren] 分布式锁不可用，按 fail-open **继续执行**任务 {}（多副本下可能重复执行；"
                            + "如需严格单实例请设 {}.fail-open=false）",
                    lockName, LeaseLockProperties.PREFIX, ex);
            // This path runs the task with no lease and no renewal. A task exception propagates as
            // is. The outcome has both executed and degraded set to true.
            return new LeaseLockOutcome<>(true, true, task.get());
        }
        // null means another instance holds the lock. This always leads to a skip, whatever the
        // fail-open setting.
        if (lease == null) {
            count(METRIC_SKIPPED_SUFFIX, lockName);
            log.info("[renveren] 任务 {} 的分布式锁已被其它实例持有，本次**跳过**（获取失败=跳过，不报错）", lockName);
            return LeaseLockOutcome.skipped();
        }
        // 持锁期间启动续期，保证长任务锁不过期；finally 中的 cancel+release 确保必定停止/释放。
        LeaseRenewalScheduler.Cancellable renewal = renewalScheduler.schedule(
                () -> renewOrLog(lockName, lease), properties.getRenewInterval());
        // Renewal is scheduled only after the lock is acquired. The first tick comes one full
        // interval later.
        try {
            return new LeaseLockOutcome<>(true, false, task.get());
        } finally {
            // Cancel comes before release so that no later tick renews a lease that is being given
            // up. A tick already running may still call renew; it then sees the lease as not held
            // and fails.
            renewal.cancel();
            lease.release();
        }
    }

    /** 续期一次；失败仅记警告日志（不抛出、不中断任务）。 */
    private void renewOrLog(String lockName, LockLease lease) {
        // With LeaseLockServiceImpl, the first failed renewal marks the lease as not held. Every
        // later tick then fails and is counted again, until cancel.
        if (lease.renew()) {
            return;
        }
        count(METRIC_RENEW_FAILED_SUFFIX, lockName);
        log.warn("[renveren] 任务 {} 的锁续期失败（锁可能已被其它实例接管）：本轮仍会跑完，但多副本下"
                + "该时间窗内可能出现并发执行", lockName);
    }

    private void count(String suffix, String lockName) {
        if (meterRegistry == null) {
            return;
        }
        // The name is the prefix plus the suffix, e.g. "renveren.lock.skipped". Micrometer's register
        // returns the existing counter for the same name and tags, so counts add up across calls.
        String name = properties.getMetricPrefix() + suffix;
        Counter.builder(name)
                .description(name)
                .tag("task", LogSanitizer.sanitize(lockName))
                .register(meterRegistry)
                .increment();
    }
}
