package cn.renveren.starter.tools.lock;

import org.jspecify.annotations.Nullable;

/**
 * {@link LeaseLockGuard#callExclusively(String, java.util.function.Supplier)} 的执行结果。
 *
 * <p>记录本次是否取得锁并执行任务，以及锁后端故障是否按 fail-open 策略降级放行。
 * 获取锁失败表现为 {@code executed=false}；锁后端不可用且配置允许继续执行表现为
 * {@code executed=true} 且 {@code degraded=true}。</p>
 *
 * @param executed 是否已执行业务任务
 * @param degraded 本次执行是否由于锁后端故障而使用 fail-open 降级放行
 * @param result   任务返回值；任务未执行 / 返回 null 时为 null
 * @param <T>      返回值类型
 */
public record LeaseLockOutcome<T>(boolean executed, boolean degraded, @Nullable T result) {

    /**
     * 任务被跳过时的结果（未取得锁）。
     */
    public static <T> LeaseLockOutcome<T> skipped() {
        // Both flags are false and result is null. Callers must check executed before they read
        // result.
        return new LeaseLockOutcome<>(false, false, null);
    }
}
