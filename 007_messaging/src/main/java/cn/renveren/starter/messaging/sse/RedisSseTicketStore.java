/*
 * Keeps SSE tickets in Redis as string values under keyPrefix plus the ticket, each value being
 * the user id the ticket stands for.
 */
package cn.renveren.starter.messaging.sse;

import java.time.Duration;
import java.util.Optional;

import org.springframework.data.redis.core.StringRedisTemplate;

/**
 * 基于 Redis 的 {@link SseTicketStore}：取出用 GETDEL，存入用带过期的 SET。
 */
public class RedisSseTicketStore implements SseTicketStore {

    private final StringRedisTemplate redisTemplate;
    private final String keyPrefix;

    public RedisSseTicketStore(StringRedisTemplate redisTemplate, String keyPrefix) {
        this.redisTemplate = redisTemplate;
        this.keyPrefix = keyPrefix;
    }

    @Override
    public Optional<String> consume(String ticket) {
        // GETDEL reads and deletes in one Redis command, so two requests racing on the same ticket
        // cannot both get the user id. A missing or expired key gives an empty Optional.
        return Optional.ofNullable(redisTemplate.opsForValue().getAndDelete(keyPrefix + ticket));
    }

    @Override
    public void save(String ticket, String userId, Duration ttl) {
        redisTemplate.opsForValue().set(keyPrefix + ticket, userId, ttl);
    }
}
