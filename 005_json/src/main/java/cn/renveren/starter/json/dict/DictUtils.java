/*
 * Static entry point that forwards dictionary lookups to a DictCache set by bind; until one is
 * bound, translate returns the raw value unchanged, getItems returns an empty list and both
 * refresh calls do nothing.
 */
package cn.renveren.starter.json.dict;

import java.util.List;

import org.jspecify.annotations.Nullable;

/**
 * 字典缓存服务
 * <p>
 * 通过 {@link #bind(DictCache)} 进行绑定；未绑定时翻译原样返回。
 */
public final class DictUtils {

    /**
     * Volatile, so a cache bound on one thread is seen by callers on other threads; calling bind
     * again replaces the earlier cache.
     */
    private static volatile @Nullable DictCache cache;

    private DictUtils() {

    }

    public static void bind(DictCache dictCache) {
        cache = dictCache;
    }

    public static boolean isReady() {
        return cache != null;
    }

    public static String translate(String dictType, String value) {
        if (cache == null) {
            return value;
        }
        return cache.translate(dictType, value);
    }

    public static List<DictItem> getItems(String dictType) {
        if (cache == null) {
            return List.of();
        }
        return cache.getItems(dictType);
    }

    public static void refresh() {
        if (cache != null) {
            cache.refresh();
        }
    }

    public static void refresh(String dictType) {
        if (cache != null) {
            cache.refresh(dictType);
        }
    }
}
