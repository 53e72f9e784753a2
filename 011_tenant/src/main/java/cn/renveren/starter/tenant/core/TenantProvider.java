package cn.renveren.starter.tenant.core;

import java.util.Optional;

/**
 * Tenant 提供者接口
 * <p>
 * 外部模块实现此接口来提供租户信息。
 * 例如 IdentityTenantProvider 从 renveren-starter-security 获取。
 */
@FunctionalInterface
public interface TenantProvider {

    /**
     * 获取当前租户 ID
     *
     * @return 租户 ID（无租户时返回 empty）
     */
    Optional<Long> getCurrentTenantId();
}
