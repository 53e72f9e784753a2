package cn.renveren.starter.log.core;

import java.util.Optional;

/**
 * 当前操作用户 ID 提供者
 * 返回 Optional 表示是否已登录
 */
@FunctionalInterface
public interface LogUserProvider {

    /**
     * An empty result means no user is logged in for this operation.
     */
    Optional<Long> getCurrentUserId();
}
