/*
 * Keeps the current tenant ID per thread in a ThreadLocal. Passing null or calling clear removes
 * the entry instead of storing null. Without clearing, a pooled thread would carry the previous
 * request's tenant into the next one.
 */
package cn.renveren.starter.security.identity;

import java.util.Optional;

import org.jspecify.annotations.Nullable;

/**
 * 当前线程的身份上下文（租户部分），由应用的认证流程设置，请求结束时清除。
 */
public final class IdentityContext {

    private static final ThreadLocal<Long> TENANT_ID = new ThreadLocal<>();

    private IdentityContext() {
    }

    /**
     * 当前身份所属租户 ID。
     *
     * @return 租户 ID；未认证或无租户时为 empty
     */
    public static Optional<Long> getTenantId() {
        return Optional.ofNullable(TENANT_ID.get());
    }

    /**
     * 设置当前身份所属租户 ID；{@code null} 等同 {@link #clear()}。
     */
    public static void setTenantId(@Nullable Long tenantId) {
        if (tenantId == null) {
            TENANT_ID.remove();
        } else {
            TENANT_ID.set(tenantId);
        }
    }

    /** 清除当前线程的身份。 */
    public static void clear() {
        TENANT_ID.remove();
    }
}
