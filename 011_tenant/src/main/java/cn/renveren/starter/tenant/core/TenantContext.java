package cn.renveren.starter.tenant.core;

import org.jspecify.annotations.Nullable;

/**
 * 当前线程的租户上下文，可整体快照并在其它线程恢复。
 */
public final class TenantContext {

    private static final ThreadLocal<Long> TENANT_ID = new ThreadLocal<>();

    private TenantContext() {
    }

    /** 当前租户 ID；无租户时为 {@code null}。 */
    public static @Nullable Long getTenantId() {
        return TENANT_ID.get();
    }

    /** 设置当前租户 ID；{@code null} 等同 {@link #clear()}。 */
    public static void setTenantId(@Nullable Long tenantId) {
        if (tenantId == null) {
            TENANT_ID.remove();
        } else {
            TENANT_ID.set(tenantId);
        }
    }

    /** 清除当前线程的租户。 */
    public static void clear() {
        TENANT_ID.remove();
    }

    /** 捕获当前线程的租户上下文。 */
    public static ContextSnapshot snapshot() {
        return new ContextSnapshot(TENANT_ID.get());
    }

    /** 恢复快照；快照中无租户时清除。 */
    public static void restore(ContextSnapshot snapshot) {
        setTenantId(snapshot.tenantId());
    }

    /**
     * 租户上下文快照。
     *
     * @param tenantId 租户 ID，可为 {@code null}
     */
    public record ContextSnapshot(@Nullable Long tenantId) {
    }
}
