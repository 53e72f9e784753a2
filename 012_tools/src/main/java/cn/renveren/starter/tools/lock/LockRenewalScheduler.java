package cn.renveren.starter.tools.lock;

import java.time.Duration;

/**
 * 分布式锁续期调度SPI。
 * <p>
 * 实现方负责在可控的生命周期内提供续期调度能力；销毁时应释放其创建的资源。
 *
 */
public interface LockRenewalScheduler {

    /**
     * 调度周期性续期任务。
     * @param renewalTask 锁续期任务
     * @param interval 续期间隔
     * @return 续期任务句柄
     */
    Registration schedule(Runnable renewalTask, Duration interval);

    /**
     * 续期任务句柄。
     */
    interface Registration {

        /**
         * 停止周期性续期。
         */
        void cancel();
    }
}
