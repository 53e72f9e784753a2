/*
 * Lets Micrometer Context Propagation carry tenant state under a fixed key. getValue snapshots
 * TenantContext, setValue with a value restores that snapshot, and setValue without arguments
 * clears the context.
 */
package cn.renveren.starter.tenant.core;

import io.micrometer.context.ThreadLocalAccessor;

/**
 * Tenant 上下文变量访问器
 * <p>
 * 被 Micrometer Context Propagation 自动调用，实现自动上下文传播。
 */
public class TenantThreadLocalAccessor implements ThreadLocalAccessor<TenantContext.ContextSnapshot> {

    public static final String KEY = "cn.renveren.tenant.context";

    @Override
    public Object key() {
        return KEY;
    }

    @Override
    public TenantContext.ContextSnapshot getValue() {
        return TenantContext.snapshot();
    }

    @Override
    public void setValue(TenantContext.ContextSnapshot value) {
        TenantContext.restore(value);
    }

    /**
     * Micrometer calls this when no tenant value was captured, so the thread starts with no
     * tenant.
     */
    @Override
    public void setValue() {
        TenantContext.clear();
    }
}
