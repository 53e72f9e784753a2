/*
 * Runs lease renewals on one daemon thread. schedule starts a fixed-rate task whose first run
 * waits one interval, and the returned handle cancels it without interrupting a tick already
 * running. destroy shuts the thread down and drops pending tasks when the Spring container closes.
 */
package cn.renveren.starter.tools.lock;

import java.time.Duration;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.springframework.beans.factory.DisposableBean;

/**
 * 基于单线程定时器的续期调度实现，并纳入 Spring 生命周期管理。
 *
 * <p>单线程足够：续期任务极轻（一次后端原子操作）。实现 {@link DisposableBean}，
 * 容器关闭时 {@link #destroy()} 自动停止调度线程，实例崩溃/关闭后续期停止、锁自然过期由其它实例接管。</p>
 */
public class ScheduledLeaseRenewalScheduler implements LeaseRenewalScheduler, DisposableBean {

    static final String THREAD_NAME = "renveren-lease-lock-renewal";

    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(runnable -> {
        Thread thread = new Thread(runnable, THREAD_NAME);
        // 后台续期守护线程，不阻止 JVM 退出（即使 destroy 未及时被调用）。
        thread.setDaemon(true);
        return thread;
    });

    @Override
    public Cancellable schedule(Runnable renewal, Duration interval) {
        // With a 20 s interval, ticks fire at 20 s, 40 s and so on; a slow tick delays the next
        // rather than overlapping it. A zero or negative interval makes scheduleAtFixedRate throw
        // IllegalArgumentException.
        ScheduledFuture<?> future = executor.scheduleAtFixedRate(
                renewal, interval.toMillis(), interval.toMillis(), TimeUnit.MILLISECONDS);
        return () -> future.cancel(false);
    }

    @Override
    public void destroy() {
        executor.shutdownNow();
    }
}
