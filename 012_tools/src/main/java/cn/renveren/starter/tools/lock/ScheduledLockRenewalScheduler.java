/*
 * Schedules periodic lock renewals on a single daemon thread and keeps each live Registration in a
 * concurrent set. schedule validates the interval, starts a fixed-rate task and records its
 * handle. Cancelling a handle stops its future and removes it from the set; destroy cancels every
 * remaining handle before shutting the executor down.
 */
package cn.renveren.starter.tools.lock;

import java.time.Duration;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.DisposableBean;

/**
 * 基于单线程定时器的分布式锁续期调度实现，并纳入 Spring 生命周期管理。
 *
 * <p>续期任务只执行一次轻量后端原子操作，放入单线程串行执行即可；该定时器不承接
 * 业务方的长耗时任务。
 */
public class ScheduledLockRenewalScheduler implements LockRenewalScheduler, DisposableBean {

    static final String THREAD_NAME = "renveren-distributed-lock-renewal";

    /** 续期调度线程；续期任务极轻，单线程足够。 */
    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(runnable -> {
        Thread thread = new Thread(runnable, THREAD_NAME);
        thread.setDaemon(true);
        return thread;
    });

    /** 活跃续期注册；容器关闭时统一取消，防止关闭后仍有续期 tick。 */
    private final Set<Registration> registrations = ConcurrentHashMap.newKeySet();

    @Override
    public Registration schedule(Runnable renewalTask, Duration interval) {
        // Rejecting null, zero and negative intervals here gives a clear message; for example
        // Duration.ZERO fails before anything is scheduled or registered.
        if (interval == null || interval.isZero() || interval.isNegative()) {
            throw new IllegalArgumentException("自动续期间隔必须为正数：interval=" + interval);
        }
        Registration registration = new Registration();
        // The future is assigned before the handle joins the set, so a handle found there by
        // destroy normally already has a future to cancel.
        registration.future = executor.scheduleAtFixedRate(
                renewalTask,
                interval.toMillis(),
                interval.toMillis(),
                TimeUnit.MILLISECONDS);
        registrations.add(registration);
        return registration;
    }

    @Override
    public void destroy() {
        registrations.forEach(Registration::cancel);
        registrations.clear();
        executor.shutdownNow();
    }

    /**
     * Count of handles not yet cancelled; it drops by one on each handle's first cancel and goes
     * to zero on destroy.
     */
    int activeRegistrations() {
        return registrations.size();
    }

    /** 本调度器持有的续期取消句柄。 */
    private final class Registration implements LockRenewalScheduler.Registration {

        private final AtomicBoolean cancelled = new AtomicBoolean();

        private volatile @Nullable ScheduledFuture<?> future;

        @Override
        public void cancel() {
            // The compare-and-set lets the cancel work run once; a second call, including one from
            // destroy, does nothing.
            if (cancelled.compareAndSet(false, true)) {
                ScheduledFuture<?> scheduled = future;
                if (scheduled != null) {
                    // Passing false lets a renewal already running finish instead of interrupting
                    // it.
                    scheduled.cancel(false);
                }
                registrations.remove(this);
            }
        }
    }
}
