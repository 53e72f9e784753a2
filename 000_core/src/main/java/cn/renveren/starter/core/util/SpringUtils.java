package cn.renveren.starter.core.util;

import org.jspecify.annotations.Nullable;
import org.springframework.context.ApplicationContext;

/**
 * 静态访问运行中的 {@link ApplicationContext}，供各 starter 的静态门面（*Utils）惰性取 Bean。
 *
 * <p>上下文由核心自动配置注册的 {@code ApplicationContextAware} 在启动期交入。</p>
 */
public final class SpringUtils {

    private static volatile @Nullable ApplicationContext context;

    private SpringUtils() {
    }

    /**
     * 设置当前上下文（由核心自动配置调用）。
     *
     * @param applicationContext 运行中的上下文
     */
    public static void setApplicationContext(ApplicationContext applicationContext) {
        context = applicationContext;
    }

    /**
     * 按类型取唯一 Bean。
     *
     * @param type Bean 类型
     * @return Bean 实例
     * @throws IllegalStateException 上下文尚未就绪时
     */
    public static <T> T getBean(Class<T> type) {
        ApplicationContext current = context;
        if (current == null) {
            throw new IllegalStateException("[renveren-starter] ApplicationContext 尚未就绪，无法获取 " + type.getName());
        }
        return current.getBean(type);
    }
}
