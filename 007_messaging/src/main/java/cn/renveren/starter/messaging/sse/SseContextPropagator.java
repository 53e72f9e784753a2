package cn.renveren.starter.messaging.sse;

import org.springframework.util.ClassUtils;

/**
 * 抽象上下文的捕获与重放：捕获写入处的线程局部上下文，可折叠进 reactor Context，并可在其他线程上恢复为线程局部变量。
 *
 * <p>类路径上没有 Micrometer 上下文模块时退化为返回 {@link Snapshot#NOOP} 的实现。</p>
 *
 * @see MicrometerSseContextPropagator
 */
interface SseContextPropagator {

    /** Micrometer 上下文 API，作类路径哨兵。 */
    String MICROMETER_CONTEXT_CLASS = "io.micrometer.context.ContextRegistry";

    /**
     * 一次 context 捕获快照。
     */
    interface Snapshot {

        /** 不携带任何上下文的快照。 */
        Snapshot NOOP = new Snapshot() {
            @Override
            public boolean carriesContext() {
                return false;
            }

            @Override
            public <C> C enrich(C context) {
                return context;
            }

            @Override
            public Scope restore() {
                return Scope.NOOP;
            }
        };

        /**
         * 快照是否携带上下文。
         */
        boolean carriesContext();

        /**
         * 将捕获的上下文写入给定的 context 并返回结果。
         */
        <C> C enrich(C context);

        /** 在当前线程上恢复捕获的线程局部变量，返回用于还原的作用域。 */
        Scope restore();

        /**
         * 一次线程局部变量设置的作用域。
         */
        interface Scope extends AutoCloseable {

            /** 空操作作用域。 */
            Scope NOOP = () -> {};

            @Override
            void close(); // 重写 AutoCloseable 不抛受检异常，调用处免写 try/catch
        }
    }

    /** 捕获当前线程局部上下文，返回可重放快照。 */
    Snapshot capture();

    /**
     * 按可用性选择传播器：当前类加载器下存在 {@value #MICROMETER_CONTEXT_CLASS} 时返回 {@link MicrometerSseContextPropagator}，
     * 否则返回始终给出 {@link Snapshot#NOOP} 的实现。
     */
    static SseContextPropagator micrometerOrNoop() {
        // Checks against the loader of this interface, not the thread context loader.
        return micrometerOrNoop(SseContextPropagator.class.getClassLoader());
    }

    /** {@link #micrometerOrNoop()} 的可测试重载：按指定类加载器判断可用性。 */
    static SseContextPropagator micrometerOrNoop(ClassLoader classLoader) {
        // The probe uses the class name, so this interface loads without Micrometer. The
        // Micrometer-backed class is only created once the check passes.
        if (ClassUtils.isPresent(MICROMETER_CONTEXT_CLASS, classLoader)) {
            return new MicrometerSseContextPropagator();
        }
        // Without Micrometer every capture returns the shared NOOP snapshot. It carries nothing,
        // leaves the context unchanged and restores nothing.
        return () -> Snapshot.NOOP;
    }
}
