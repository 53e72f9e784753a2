/*
 * Carries tenant state between threads for the core ContextPropagator: capture snapshots
 * TenantContext on the source thread, and restore reapplies that snapshot on the target thread.
 */
package cn.renveren.starter.tenant.core;

import cn.renveren.starter.core.context.ContextPropagator;

/**
 * Tenant 上下文传播器
 * <p>
 * 捕获并恢复租户上下文快照。
 */
public class TenantContextPropagator implements ContextPropagator<TenantContext.ContextSnapshot> {

    @Override
    public TenantContext.ContextSnapshot capture() {
        return TenantContext.snapshot();
    }

    @Override
    public void restore(TenantContext.ContextSnapshot snapshot) {
        TenantContext.restore(snapshot);
    }
}
