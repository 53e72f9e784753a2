package cn.renveren.starter.tools.lock;

import java.time.Duration;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * 定时任务分布式租约锁配置项。
 *
 * <p>用于多实例定时任务抢锁（只有一个实例执行，其余跳过）。TTL 起兜底作用，主要守护
 * 实例中途崩溃的场景：崩溃后一段时间内锁仍在，其它实例获取失败而跳过，由 TTL 到期后接管。</p>
 */
@ConfigurationProperties(prefix = LeaseLockProperties.PREFIX)
public class LeaseLockProperties {

    /**
     * The fail-open log hint names this prefix as "renveren.lock.fail-open".
     */
    public static final String PREFIX = "renveren.lock";

    /** 是否启用租约锁。默认开启。 */
    private boolean enabled = true;

    /** 锁键前缀，避免不同服务间锁键冲突。 */
    private String keyPrefix = "renveren:lease-lock:";

    /** 锁的过期时间（兜底）。 */
    private Duration ttl = Duration.ofSeconds(60);

    /**
     * 续期间隔：LeaseLockGuard 在持锁期间每隔该时长后台续期一次，保证长任务执行时锁不过期。
     * 必须明显小于 {@link #ttl}（建议约为 TTL 的 1/2 或更小），以容忍偶发的续期失败。
     */
    private Duration renewInterval = Duration.ofSeconds(20);

    /**
     * 锁后端（如 Redis）不可用时的降级策略，默认开启。
     * <ul>
     *   <li>{@code true}（默认）：fail-open，无法加锁时<b>仍执行任务</b>并记录错误日志——
     *       可用性优先，避免锁组件故障导致定时任务整体停摆；代价是该故障窗口内多副本可能重复执行。</li>
     *   <li>{@code false}：fail-closed，无法加锁时异常向上传播——一致性优先，适合"重复执行代价极高"
     *       的任务。</li>
     * </ul>
     * 注：取不到锁（被其它实例持有）跳过是预期行为，与本开关无关。
     */
    private boolean failOpen = true;

    /** 运行指标前缀：{@code .skipped} 与锁后端降级保护计数共用同一基础名。 */
    private String metricPrefix = "renveren.lock";

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * This value is prepended verbatim to every lockName and must include its own separator.
     */
    public String getKeyPrefix() {
        return keyPrefix;
    }

    public void setKeyPrefix(String keyPrefix) {
        this.keyPrefix = keyPrefix;
    }

    public Duration getTtl() {
        return ttl;
    }

    public void setTtl(Duration ttl) {
        this.ttl = ttl;
    }

    /**
     * Defaults are TTL 60s and interval 20s. After a successful renewal, the next two ticks can
     * fail and the lock still lives until the 60s mark.
     */
    public Duration getRenewInterval() {
        return renewInterval;
    }

    public void setRenewInterval(Duration renewInterval) {
        this.renewInterval = renewInterval;
    }

    /**
     * This is read only when tryAcquire throws. A lock held elsewhere is skipped whatever this
     * value is.
     */
    public boolean isFailOpen() {
        return failOpen;
    }

    public void setFailOpen(boolean failOpen) {
        this.failOpen = failOpen;
    }

    /**
     * Counter names are this prefix plus a suffix, e.g. "renveren.lock.unavailable".
     */
    public String getMetricPrefix() {
        return metricPrefix;
    }

    public void setMetricPrefix(String metricPrefix) {
        this.metricPrefix = metricPrefix;
    }
}
