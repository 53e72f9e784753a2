/*
 * Adapts Micrometer context propagation to SseContextPropagator: capture takes a snapshot of all
 * registered context values and wraps it so callers can check whether anything was captured, merge
 * it into a given context, or set it as thread-locals on another thread until the returned scope
 * is closed.
 */
package cn.renveren.starter.messaging.sse;

import io.micrometer.context.ContextSnapshot;
import io.micrometer.context.ContextSnapshotFactory;

import reactor.util.context.Context;

/**
 * 基于 Micrometer Context Propagation 的 {@link SseContextPropagator} 实现：通过 {@link ContextSnapshotFactory}（默认配置）
 * 捕获 / 重放 {@link io.micrometer.context.ContextRegistry} 中注册的上下文。
 */
final class MicrometerSseContextPropagator implements SseContextPropagator {

    /**
     * Built once with default settings and reused by every capture call on this propagator.
     */
    private final ContextSnapshotFactory factory = ContextSnapshotFactory.builder().build();

    @Override
    public Snapshot capture() {
        return new MicrometerSnapshot(factory.captureAll());
    }

    private static final class MicrometerSnapshot implements Snapshot {

        private final ContextSnapshot delegate;

        MicrometerSnapshot(ContextSnapshot delegate) {
            this.delegate = delegate;
        }

        @Override
        public boolean carriesContext() {
            // 在空 reactor Context 上求值：未写入任何键的快照视为不携带上下文，不触碰线程局部变量。
            return !delegate.updateContext(Context.empty()).isEmpty();
        }

        @Override
        public <C> C enrich(C context) {
            return delegate.updateContext(context);
        }

        @Override
        public Scope restore() {
            ContextSnapshot.Scope scope = delegate.setThreadLocals();
            // The method reference adapts Micrometer's scope to Snapshot.Scope, so callers can
            // close it without handling a checked exception.
            return scope::close;
        }
    }
}
