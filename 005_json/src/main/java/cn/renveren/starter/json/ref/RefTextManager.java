/*
 * Maps ids to display names per reference type. The constructor indexes providers by the type each
 * one declares. translate and preload ask the matching provider only for ids not already kept, and
 * store the returned names in a per-type concurrent map until a refresh drops them. Types without
 * a provider never reach one and translate to null.
 */
package cn.renveren.starter.json.ref;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.jspecify.annotations.Nullable;

/**
 * 引用文本管理器：按 {@link RefTextProvider#type()} 找到提供者，保留已加载的 id → 名称。
 */
public class RefTextManager {

    /**
     * Filled only in the constructor and only read afterwards.
     */
    private final Map<String, RefTextProvider> providers = new HashMap<>();

    /**
     * Maps type to a map of id to name. The inner maps are created by load on the first successful
     * provider lookup.
     */
    private final Map<String, Map<Object, String>> namesByType = new ConcurrentHashMap<>();

    /**
     * @param providers 宿主注册的全部提供者
     * @throws IllegalStateException 两个提供者声明同一类型时
     */
    public RefTextManager(List<RefTextProvider> providers) {
        for (RefTextProvider provider : providers) {
            // For a duplicate type, putIfAbsent returns the provider registered first, and the
            // exception names it alongside the new one.
            RefTextProvider existing = this.providers.putIfAbsent(provider.type(), provider);
            if (existing != null) {
                throw new IllegalStateException("[renveren-starter] RefTextProvider 类型重复: type=" + provider.type()
                        + "（" + existing.getClass().getName() + " 与 " + provider.getClass().getName() + "）");
            }
        }
    }

    /**
     * 翻译 id：已保留时直接返回，否则向提供者查询该 id。
     *
     * @return 名称；未知类型或提供者无此 id 时返回 {@code null}
     */
    public @Nullable String translate(String type, Object id) {
        String name = kept(type, id);
        if (name == null) {
            // A miss costs one provider call with a single id. If the provider still has no name
            // for it, nothing is stored, so the next translate asks again.
            load(type, List.of(id));
            name = kept(type, id);
        }
        return name;
    }

    private @Nullable String kept(String type, Object id) {
        Map<Object, String> names = namesByType.get(type);
        return names == null ? null : names.get(id);
    }

    /** 预加载：对尚未保留的 id 向提供者一次性查询。 */
    public void preload(String type, Collection<Object> ids) {
        Map<Object, String> names = namesByType.get(type);
        // LinkedHashSet drops repeated ids and keeps the caller's order. For example, with 1
        // already kept, preload of [1, 2, 3] asks for [2, 3] in one call, and a later preload of
        // [2, 3] makes no call.
        Set<Object> missing = new LinkedHashSet<>(ids);
        if (names != null) {
            missing.removeAll(names.keySet());
        }
        if (!missing.isEmpty()) {
            load(type, missing);
        }
    }

    private void load(String type, Collection<Object> ids) {
        RefTextProvider provider = providers.get(type);
        if (provider == null) {
            return;
        }
        // Null ids or names from the provider are skipped, because ConcurrentHashMap cannot hold
        // nulls.
        Map<Object, String> names = namesByType.computeIfAbsent(type, t -> new ConcurrentHashMap<>());
        provider.getNames(ids).forEach((id, name) -> {
            if (id != null && name != null) {
                names.put(id, name);
            }
        });
    }

    /** 清空全部已保留的名称。 */
    public void refresh() {
        namesByType.clear();
    }

    /** 清空某类型已保留的名称。 */
    public void refresh(String type) {
        namesByType.remove(type);
    }
}
