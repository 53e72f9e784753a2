/*
 * Checks the lease lock settings at startup and registers the lock beans: a renewal scheduler, one
 * LeaseLockService and a LeaseLockGuard. The LeaseLockService comes from one of three bean
 * methods, chosen by the enabled flag and by whether a StringRedisTemplate bean exists. A bad
 * setting aborts context startup. The guard receives the chosen service, the scheduler, the same
 * bound properties and an optional MeterRegistry.
 */
package cn.renveren.starter.tools.autoconfigure;

import cn.renveren.starter.tools.lock.LeaseLockGuard;
import cn.renveren.starter.tools.lock.LeaseLockProperties;
import cn.renveren.starter.tools.lock.LeaseLockService;
import cn.renveren.starter.tools.lock.LeaseLockServiceImpl;
import cn.renveren.starter.tools.lock.LeaseRenewalScheduler;
import cn.renveren.starter.tools.lock.NoopLeaseLockService;
import cn.renveren.starter.tools.lock.ScheduledLeaseRenewalScheduler;

import io.micrometer.core.instrument.MeterRegistry;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.boot.autoconfigure.AutoConfiguration;
import org.springframework.boot.autoconfigure.AutoConfigureAfter;
import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.data.redis.core.StringRedisTemplate;

/**
 * 租约锁自动装配（{@code renveren.lock.enabled} 缺省视为开启）。
 *
 * <p>{@link LeaseLockService} Bean 生成（{@code @ConditionalOnMissingBean}，应用可自定义）：</p>
 * <ul>
 *   <li>容器中有 {@link StringRedisTemplate} → {@link LeaseLockServiceImpl#redis}（跨实例互斥）</li>
 *   <li>无 Redis → {@link LeaseLockServiceImpl#inMemory}：进程内互斥；
 *       **警告**：多实例部署下跨实例不生效（后台任务仍会在每个实例各跑一遍）</li>
 *   <li>{@code enabled=false} → {@link NoopLeaseLockService}</li>
 * </ul>
 */
@AutoConfiguration
@AutoConfigureAfter(name = "org.springframework.boot.data.redis.autoconfigure.DataRedisAutoConfiguration")
@EnableConfigurationProperties(LeaseLockProperties.class)
@Import({LeaseLockAutoConfiguration.RedisLeaseLockStoreConfiguration.class,
        LeaseLockAutoConfiguration.LeaseLockGuardConfiguration.class})
public class LeaseLockAutoConfiguration implements InitializingBean {

    private static final Logger log = LoggerFactory.getLogger(LeaseLockAutoConfiguration.class);

    // The bound settings, used both by the startup check and by the in-memory service factory.
    private final LeaseLockProperties properties;

    public LeaseLockAutoConfiguration(LeaseLockProperties properties) {
        this.properties = properties;
    }

    /**
     * 启动时 fail-fast 校验配置，坏配置不让带病启动。
     * ttl/renewInterval 非正或 renewInterval ≥ ttl、keyPrefix 空 → {@link IllegalStateException}；
     * {@code enabled=false} 只告警（并说明**仅适合单实例**）不抛。
     */
    @Override
    public void afterPropertiesSet() {
        // A disabled lock returns here, so ttl, renew interval and key prefix are not checked at
        // all in that case.
        if (!properties.isEnabled()) {
            log.warn("[renveren] 租约锁已关闭（{}.enabled=false）：每个副本都会执行这些任务，**仅单实例部署**可这么配",
                    LeaseLockProperties.PREFIX);
            return;
        }
        // Null, zero and negative durations are all rejected; for example, a ttl of PT0S fails
        // here.
        if (properties.getTtl() == null || properties.getTtl().isZero() || properties.getTtl().isNegative()) {
            throw new IllegalStateException("renveren.lock.ttl 必须为正数");
        }
        if (properties.getRenewInterval() == null || properties.getRenewInterval().isZero()
                || properties.getRenewInterval().isNegative()) {
            throw new IllegalStateException("renveren.lock.renew-interval 必须为正数");
        }
        // Both durations are known to be positive at this point. Because the test is >= 0, equal
        // values also fail: ttl 30s with renew 30s throws, while ttl 30s with renew 10s passes.
        if (properties.getRenewInterval().compareTo(properties.getTtl()) >= 0) {
            throw new IllegalStateException("renveren.lock.renew-interval("
                    + properties.getRenewInterval() + ") 必须小于 ttl(" + properties.getTtl()
                    + ")：否则锁会在第一次续期之前过期，多副本下会并发执行");
        }
        // isBlank also rejects a prefix made only of whitespace, such as two spaces.
        if (properties.getKeyPrefix() == null || properties.getKeyPrefix().isBlank()) {
            throw new IllegalStateException("renveren.lock.key-prefix 不能为空");
        }
        log.info("[renveren] 租约锁已启用：keyPrefix={} ttl={} renewInterval={} failOpen={} metricPrefix={}",
                properties.getKeyPrefix(), properties.getTtl(), properties.getRenewInterval(),
                properties.isFailOpen(), properties.getMetricPrefix());
    }

    // An application-defined LeaseRenewalScheduler replaces this default, because of the
    // missing-bean condition.
    @Bean
    @ConditionalOnMissingBean
    public LeaseRenewalScheduler leaseRenewalScheduler() {
        return new ScheduledLeaseRenewalScheduler();
    }

    // LeaseLockService redis 实现的 Bean 由 RedisLeaseLockStoreConfiguration 提供

    /** 无 Redis → 进程内实现（多实例不生效）。 */
    @Bean
    @ConditionalOnMissingBean(LeaseLockService.class)
    @ConditionalOnProperty(prefix = "renveren.lock", name = "enabled",
            havingValue = "true", matchIfMissing = true)
    public LeaseLockService inMemoryLeaseLockService() {
        // 进程内锁跨实例不生效，多副本下后台任务仍会在每个实例各跑一遍
        log.warn("[renveren] 未发现 StringRedisTemplate：租约锁退化为**进程内**实现，多副本部署下跨实例互斥不生效"
                + "（后台任务仍会在每个副本各跑一遍；单实例可用）");
        // This bean is registered only if no other LeaseLockService definition exists when its
        // condition is evaluated, and only while enabled is true or unset.
        return LeaseLockServiceImpl.inMemory(properties);
    }

    // The no-op service needs the enabled property set to false; an unset property never selects
    // it, because matchIfMissing defaults to false here.
    @Bean
    @ConditionalOnMissingBean(LeaseLockService.class)
    @ConditionalOnProperty(prefix = "renveren.lock", name = "enabled", havingValue = "false")
    public LeaseLockService noopLeaseLockService() {
        return new NoopLeaseLockService();
    }

    // All three conditions must hold: the Redis class is on the classpath, a StringRedisTemplate
    // bean exists, and enabled is true or unset. proxyBeanMethods is off because no bean method
    // here calls another.
    @Configuration(proxyBeanMethods = false)
    @ConditionalOnClass(StringRedisTemplate.class)
    @ConditionalOnBean(StringRedisTemplate.class)
    @ConditionalOnProperty(prefix = "renveren.lock", name = "enabled",
            havingValue = "true", matchIfMissing = true)
    static class RedisLeaseLockStoreConfiguration {

        /** 有 Redis → Redis 实现（跨实例互斥）。 */
        @Bean
        @ConditionalOnMissingBean(LeaseLockService.class)
        public LeaseLockService redisLeaseLockService(StringRedisTemplate redisTemplate,
                                                      LeaseLockProperties properties) {
            // The properties arrive as a bean parameter because this static nested class has no
            // access to the outer instance's field.
            return LeaseLockServiceImpl.redis(redisTemplate, properties);
        }
    }

    /**
     * 任务守卫装配（仅 classpath 上有 micrometer 时）。MeterRegistry 经方法级 ObjectProvider 懒解析，
     * 容器中没有时守卫照常装配，只是不记录 {@code .skipped / .unavailable / .renew.failed} 指标。
     */
    @Configuration(proxyBeanMethods = false)
    @ConditionalOnClass(MeterRegistry.class)
    static class LeaseLockGuardConfiguration {

        /** 默认 {@link LeaseLockGuard}（{@code @ConditionalOnMissingBean}：应用自定义即覆盖）。 */
        @Bean
        @ConditionalOnMissingBean
        public LeaseLockGuard leaseLockGuard(LeaseLockService leaseLockService,
                                             LeaseRenewalScheduler leaseRenewalScheduler,
                                             LeaseLockProperties properties,
                                             ObjectProvider<MeterRegistry> meterRegistryProvider) {
            // getIfAvailable returns null when no MeterRegistry bean exists, so a missing registry
            // does not fail the guard's creation.
            MeterRegistry meterRegistry = meterRegistryProvider.getIfAvailable();
            if (meterRegistry == null) {
                // 没 MeterRegistry：任务守卫照常装配（锁语义不变），只是指标不记录，显式告警便于排查
                log.warn("[renveren] 容器中未发现 MeterRegistry：任务守卫照常装配，但**不记录** {}.skipped/.unavailable/.renew.failed 指标"
                        + "（锁语义不受影响）", properties.getMetricPrefix());
            }
            // meterRegistry may be null here; it is passed through unchanged, and only the warning
            // above marks that case.
            return new LeaseLockGuard(leaseLockService, leaseRenewalScheduler, properties, meterRegistry);
        }
    }
}
