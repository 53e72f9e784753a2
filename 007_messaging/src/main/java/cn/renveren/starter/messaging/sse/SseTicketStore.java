package cn.renveren.starter.messaging.sse;

import java.time.Duration;
import java.util.Optional;

/**
 * SSE 订阅用的短期票据存储（SPI）。
 *
 * <p>{@code ticket} 为一次性的短期订阅身份凭据，取出语义见 {@link #consume(String)}。
 * 实现必须保证「取出并删除」的原子性（例如 Redis 的 {@code GETDEL} 或 Lua 脚本）。
 */
public interface SseTicketStore {

    /**
     * 原子地取出并<b>删除</b>短期票据；返回票据对应的用户，供订阅连接作为连接身份。
     * 因取出即删除，票据只能成功消费一次；不存在、已过期返回 {@link Optional#empty()}。
     *
     * @param ticket 待消费票据
     * @return 命中且未过期时为消费用户 id，否则 empty
     */
    Optional<String> consume(String ticket);

    /**
     * 存入票据并设置过期时间。
     *
     * @param ticket 存入票据
     * @param userId 关联用户 id
     * @param ttl    票据有效期
     */
    void save(String ticket, String userId, Duration ttl);
}
