package cn.renveren.starter.core.context;

/**
 * 跨线程上下文传递：在提交线程捕获快照，在执行线程恢复。
 *
 * @param <T> 快照类型
 */
public interface ContextPropagator<T> {

    /** 捕获当前线程的上下文快照。 */
    T capture();

    /** 在当前线程恢复快照。 */
    void restore(T snapshot);
}
