/*
 * Publishes fan-out frames for other instances to one Redis channel with convertAndSend. Each
 * message is encoded by SseFanoutProtocol together with this bridge's instance id.
 */
package cn.renveren.starter.messaging.sse;

import java.util.UUID;

import org.springframework.data.redis.core.StringRedisTemplate;

/**
 * 基于 Redis 发布/订阅的 {@link SseFanoutBridge}：帧发布到一个频道，由各实例的 {@link SseFanoutSubscriber} 接收。
 */
public class RedisSseFanoutBridge implements SseFanoutBridge {

    private final StringRedisTemplate redisTemplate;
    private final String channel;
    /**
     * A random id is created for each bridge object and is fixed for its lifetime. Two bridges in
     * one JVM, as in fanoutAcrossInstances, therefore get different ids.
     */
    private final String instanceId = UUID.randomUUID().toString();

    public RedisSseFanoutBridge(StringRedisTemplate redisTemplate, String channel) {
        this.redisTemplate = redisTemplate;
        this.channel = channel;
    }

    @Override
    public void publish(SseFanoutMessage message) {
        redisTemplate.convertAndSend(channel, SseFanoutProtocol.encode(message, instanceId));
    }

    @Override
    public String instanceId() {
        return instanceId;
    }
}
