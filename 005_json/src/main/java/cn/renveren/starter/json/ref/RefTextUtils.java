/*
 * Static entry point that forwards reference-text lookups to a RefTextManager set by bind; before
 * binding, translate returns null while preload and both refresh calls do nothing.
 */
package cn.renveren.starter.json.ref;

import java.util.Collection;

import org.jspecify.annotations.Nullable;

/**
 * 引用文本服务
 */
public final class RefTextUtils {

    /**
     * Volatile, so a manager bound on one thread is seen by callers on other threads; a later bind
     * replaces it.
     */
    private static volatile @Nullable RefTextManager manager;

    private RefTextUtils() {
    }

    public static void bind(RefTextManager refTextManager) {
        manager = refTextManager;
    }

    public static boolean isReady() {
        return manager != null;
    }


    public static @Nullable String translate(String type, Object id) {
        if (manager == null) {
            return null;
        }
        return manager.translate(type, id);
    }

    public static void preload(String type, Collection<Object> ids) {
        if (manager != null) {
            manager.preload(type, ids);
        }
    }

    public static void refresh() {
        if (manager != null) {
            manager.refresh();
        }
    }

    public static void refresh(String type) {
        if (manager != null) {
            manager.refresh(type);
        }
    }
}
