package cn.renveren.starter.messaging.sse;

import java.util.Optional;

/**
 * 订阅身份 resolver：由宿主按其认证体系提供取号逻辑，返回当前请求对应的用户 id；
 * 返回空表示无可用身份。
 *
 * <p>本 resolver 只产出<b>连接身份</b>，不承担推送目标的推算——目标集合由可选的
 * {@link SseAudienceResolver} 从该身份派生（未提供则身份即唯一目标）。
 * 请求携带非空 {@code ticket} 时不会调用本 resolver。
 */
@FunctionalInterface
public interface SseUserIdResolver {

    /**
     * 推算当前请求对应的用户 id。
     *
     * @return 用户 id；无可用身份时返回空
     */
    Optional<String> resolve();
}
