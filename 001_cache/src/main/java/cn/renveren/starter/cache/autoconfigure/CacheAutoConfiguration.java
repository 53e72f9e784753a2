/*
 * Wires the Redis cache beans once a StringRedisTemplate exists: a CacheService over that
 * template, a publisher that sends invalidation messages to one fixed Redis channel, a
 * MultiLevelCacheService built on both, and a listener container subscribed to the same channel.
 * The listener is given this instance's id and clears local entries named in messages from other
 * instances, so an evict on one instance reaches every instance sharing the Redis. Each bean is
 * skipped when the application already defines one; the container is matched by bean name.
 */
package cn.renveren.starter.cache.autoconfigure;

import cn.renveren.starter.cache.core.CacheService;
import cn.renveren.starter.cache.multilevel.CacheInvalidationListener;
import cn.renveren.starter.cache.multilevel.CacheInvalidationPublisher;
import cn.renveren.starter.cache.multilevel.CacheMetricsRecorder;
import cn.renveren.starter.cache.multilevel.MicrometerCacheMetrics;
import cn.renveren.starter.cache.multilevel.MultiLevelCacheService;

import io.micrometer.core.instrument.MeterRegistry;

import java.util.UUID;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.boot.autoconfigure.AutoConfiguration;
import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.context.annotation.Bean;
import org.springframework.data.redis.connection.RedisConnectionFactory;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.data.redis.listener.ChannelTopic;
import org.springframework.data.redis.listener.RedisMessageListenerContainer;

/**
 * 缓存自动配置：Redis 上的 {@link CacheService}，以及多级缓存与跨实例 L1 清除。
 */
@AutoConfiguration(afterName = "org.springframework.boot.data.redis.autoconfigure.DataRedisAutoConfiguration")
@ConditionalOnBean(StringRedisTemplate.class)
public class CacheAutoConfiguration {

    /** L1 清除消息频道。 */
    public static final String INVALIDATION_CHANNEL = "renveren:cache:invalidation";

    /** 多级缓存指标的 cache 标签。 */
    public static final String MULTI_LEVEL_CACHE_NAME = "multi-level";

    @Bean
    @ConditionalOnMissingBean
    public CacheService cacheService(StringRedisTemplate redisTemplate) {
        return new CacheService(redisTemplate);
    }

    @Bean
    @ConditionalOnMissingBean
    public CacheInvalidationPublisher cacheInvalidationPublisher(StringRedisTemplate redisTemplate) {
        // Lambda implementing CacheInvalidationPublisher: each message is sent with Redis PUBLISH
        // on INVALIDATION_CHANNEL.
        return message -> redisTemplate.convertAndSend(INVALIDATION_CHANNEL, message);
    }

    @Bean
    @ConditionalOnMissingBean
    public MultiLevelCacheService multiLevelCacheService(CacheService cacheService,
                                                         CacheInvalidationPublisher publisher,
                                                         ObjectProvider<MeterRegistry> meterRegistry) {
        // MeterRegistry is optional; without one the recorder is CacheMetricsRecorder.NOOP.
        MeterRegistry registry = meterRegistry.getIfAvailable();
        CacheMetricsRecorder metrics = registry == null
                ? CacheMetricsRecorder.NOOP
                : MicrometerCacheMetrics.of(registry, MULTI_LEVEL_CACHE_NAME);
        // Each context draws a random UUID as its instance id, so two contexts in one JVM still
        // tell their own messages apart, as CacheTest checks.
        return new MultiLevelCacheService(cacheService, UUID.randomUUID().toString(), metrics, publisher);
    }

    @Bean
    @ConditionalOnMissingBean(name = "cacheInvalidationListenerContainer")
    public RedisMessageListenerContainer cacheInvalidationListenerContainer(RedisConnectionFactory connectionFactory,
                                                                            MultiLevelCacheService cacheService) {
        RedisMessageListenerContainer container = new RedisMessageListenerContainer();
        container.setConnectionFactory(connectionFactory);
        // Passing the service's own id lets the listener skip messages this instance published,
        // whose local entry evict has already removed.
        container.addMessageListener(new CacheInvalidationListener(cacheService, cacheService.getInstanceId()),
                new ChannelTopic(INVALIDATION_CHANNEL));
        return container;
    }
}
