package cn.renveren.starter.tenant.provider;

import cn.renveren.starter.security.identity.IdentityContext;
import cn.renveren.starter.tenant.core.TenantProvider;

import java.util.Optional;

/**
 * 基于 Identity 模块的 Tenant 提供者
 * <p>
 * 从 {@link IdentityContext} 获取租户信息。
 * 适用于使用 renveren-starter-security 模块的场景。
 */
public class IdentityTenantProvider implements TenantProvider {

    @Override
    public Optional<Long> getCurrentTenantId() {
        // Reads IdentityContext on every call and caches nothing, so the result follows the
        // current identity.
        return IdentityContext.getTenantId();
    }
}
