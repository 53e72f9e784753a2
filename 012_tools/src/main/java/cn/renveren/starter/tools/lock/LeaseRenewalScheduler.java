package cn.renveren.starter.tools.lock;

import java.time.Duration;

/**
 * 租约续期调度能力抽象。
 *
 * <p>{@link LeaseLockGuard} 持锁期间需要周期性地续期（防止长任务超过 TTL 导致锁过期并发执行），
 * 为了让组件在<b>容器内</b>享受 Spring 生命周期（销毁时自动停调度线程），续期任务的调度被抽象为本协作者，
 * 默认由 {@link ScheduledLeaseRenewalScheduler} 实现（注册为 DisposableBean），单测可注入可控实现。</p>
 */
public interface LeaseRenewalScheduler {

    /**
     * 按固定间隔调度续期任务。
     *
     * @param renewal  续期动作
     * @param interval 续期间隔
     * @return 可取消的句柄，任务结束后调用其 {@link Cancellable#cancel()} 停止续期
     */
    Cancellable schedule(Runnable renewal, Duration interval);

    /** 可取消的续期任务句柄。 */
    interface Cancellable {

        /** 停止后续续期（已在执行中的一次续期不强行中断）。 */
        void cancel();
    }
}
