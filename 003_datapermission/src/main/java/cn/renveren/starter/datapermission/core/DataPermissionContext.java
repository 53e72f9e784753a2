package cn.renveren.starter.datapermission.core;

/**
 * 数据权限激活区的线程标记：以 {@link ThreadLocal} 深度计数，同线程内重入安全。
 */
public final class DataPermissionContext {

    /**
     * A depth counter keeps nested enter/exit pairs active until the outermost exit.
     */
    private static final ThreadLocal<Integer> DEPTH = new ThreadLocal<>();

    private DataPermissionContext() {
        // 工具类：禁止实例化
    }

    /**
     * 进入激活区：深度 +1。须与 {@link #exit()} 在 {@code finally} 中成对调用。
     */
    public static void enter() {
        Integer depth = DEPTH.get();
        DEPTH.set(depth == null ? 1 : depth + 1);
    }

    /**
     * 退出激活区：深度 -1，归零时清除（避免线程池残留）。
     */
    public static void exit() {
        Integer depth = DEPTH.get();
        // An exit without a matching enter, or at depth 1, clears the entry, so the depth never
        // goes below zero.
        if (depth == null || depth <= 1) {
            DEPTH.remove();
        } else {
            DEPTH.set(depth - 1);
        }
    }

    /**
     * 当前线程是否处于激活区。
     *
     * @return 是否处于激活区
     */
    public static boolean isActive() {
        // Exit removes the entry when it reaches zero, so any stored value means a depth of at
        // least 1.
        return DEPTH.get() != null;
    }
}
