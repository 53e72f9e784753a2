package cn.renveren.starter.tools.lock;

import org.jspecify.annotations.Nullable;

/**
 * 租约式分布式执行服务。
 *
 * <p>它协调跨实例、定时执行的业务处理阶段：在同一时刻只允许一个实例持有某个逻辑业务键的租约。
 * 该语义不是进程内同步原语，也不能保护同一进程内多个并发调用方对同一业务资源的并发修改；
 * 业务实体仍应使用数据库状态、版本号或幂等键避免多写。</p>
 *
 * <p>成功获取后返回的 {@link LockLease} 携带随机执行者标识；续期与释放都通过服务层
 * 原子校验该标识，避免锁过期后旧执行者误操作新执行者的锁。锁竞争失败返回 {@code null}。
 * 调用方使用 try-with-resources 或显式 {@code finally release()} 释放本实例租约。</p>
 */
public interface LeaseLockService {

    /**
     * 尝试立即获取租约，不等待、不排队。
     *
     * @param lockKey 带业务命名空间的逻辑业务键（建议含 sign/job 等维度，保证跨实例唯一）
     * @return 成功时返回释放句柄；因竞争未取得返回 null
     * @throws RuntimeException 锁后端故障时抛出
     */
    @Nullable
    LockLease tryAcquire(String lockKey);
}
