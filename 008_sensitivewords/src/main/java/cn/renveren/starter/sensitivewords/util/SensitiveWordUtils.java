package cn.renveren.starter.sensitivewords.util;

import cn.renveren.starter.core.util.SpringUtils;
import cn.renveren.starter.sensitivewords.core.SensitiveWordService;

import java.util.Collection;
import java.util.List;

import org.jspecify.annotations.Nullable;

/**
 * 敏感词工具类
 *
 * <p>使用示例：</p>
 * <pre>
 * boolean hit = SensitiveWordUtils.contains("含有敏感词的文本");
 * List<String> hits = SensitiveWordUtils.findAll("含有敏感词的文本");
 * String safe = SensitiveWordUtils.filter("含有敏感词的文本", '*');
 * </pre>
 *
 * <p>底层使用 {@link SensitiveWordService} 实现，首次使用时从 Spring 容器中获取并缓存。</p>
 */
public final class SensitiveWordUtils {

    /**
     * Volatile so double-checked locking publishes a fully set reference to other threads.
     */
    private static volatile @Nullable SensitiveWordService service;

    private SensitiveWordUtils() {
    }

    private static SensitiveWordService service() {
        // Read the volatile field once into a local on the fast path.
        SensitiveWordService current = service;
        if (current == null) {
            synchronized (SensitiveWordUtils.class) {
                // Re-check under the lock so concurrent first callers fetch the bean only once.
                current = service;
                if (current == null) {
                    current = SpringUtils.getBean(SensitiveWordService.class);
                    // Never refreshed after this, so a later replaced bean is not picked up.
                    service = current;
                }
            }
        }
        return current;
    }

    /**
     * 判断文本是否包含敏感词
     *
     * @param text 待检测文本
     * @return 包含返回 true
     */
    public static boolean contains(String text) {
        return service().contains(text);
    }

    /**
     * 查找文本中的所有敏感词
     *
     * @param text 待检测文本
     * @return 命中的敏感词列表
     */
    public static List<String> findAll(String text) {
        return service().findAll(text);
    }

    /**
     * 过滤文本中的敏感词
     *
     * @param text        待检测文本
     * @param replacement 替换字符
     * @return 过滤后的文本
     */
    public static String filter(String text, char replacement) {
        return service().filter(text, replacement);
    }

    /**
     * 重新加载敏感词库
     *
     * @param words 敏感词集合
     */
    public static void reload(Collection<String> words) {
        service().reload(words);
    }
}
