/*
 * Caches dictionary items per type in a concurrent map. A type is loaded from the provider on its
 * first translate or getItems call, and the copied list is kept until one of the refresh methods
 * removes it, so provider-side changes are seen only after a refresh.
 */
package cn.renveren.starter.json.dict;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 字典缓存：按字典类型首次使用时从 {@link DictProvider} 加载并保留，直到刷新。
 */
public class DictCache {

    private final DictProvider provider;

    /**
     * Key is the dictionary type and value is the immutable item list last loaded for it.
     */
    private final Map<String, List<DictItem>> itemsByType = new ConcurrentHashMap<>();

    public DictCache(DictProvider provider) {
        this.provider = provider;
    }

    /**
     * 翻译字典值。
     *
     * @return 对应字典项的显示文本；无匹配项时返回原值
     */
    public String translate(String dictType, String value) {
        for (DictItem item : getItems(dictType)) {
            // The first item with an equal value wins. A value with no match is returned
            // unchanged, for example 9 stays 9.
            if (item.value().equals(value)) {
                return item.label();
            }
        }
        return value;
    }

    /** 某字典类型下的全部字典项（首次使用时加载）。 */
    public List<DictItem> getItems(String dictType) {
        // List.copyOf keeps an immutable snapshot and throws if the provider returns null or a
        // list with null items. In that case nothing is stored, so the next call asks the provider
        // again.
        return itemsByType.computeIfAbsent(dictType, type -> List.copyOf(provider.getItems(type)));
    }

    /** 清空全部字典类型。 */
    public void refresh() {
        itemsByType.clear();
    }

    /** 清空单个字典类型。 */
    public void refresh(String dictType) {
        itemsByType.remove(dictType);
    }
}
