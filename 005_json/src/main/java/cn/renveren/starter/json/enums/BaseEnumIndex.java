package cn.renveren.starter.json.enums;

import cn.renveren.starter.core.enums.BaseEnum;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.jspecify.annotations.Nullable;

/**
 * 枚举常量索引：一次性把 {@code getValue()} 文本映射为枚举常量，供序列化/反序列化复用。
 *
 * @param <E> 实现
 */
final class BaseEnumIndex<E extends Enum<E> & BaseEnum<?>> {

    private final Class<E> enumType;
    /**
     * Keyed by the canonical text of getValue(). LinkedHashMap keeps declaration order.
     */
    private final Map<String, E> byValue;

    private BaseEnumIndex(Class<E> enumType, Map<String, E> byValue) {
        this.enumType = enumType;
        this.byValue = byValue;
    }

    /**
     * 构造索引。
     *
     * @param enumType 枚举 Class
     * @param <E>      枚举类型
     * @return 索引实例
     * @throws IllegalStateException value 重复时抛出
     */
    static <E extends Enum<E> & BaseEnum<?>> BaseEnumIndex<E> of(Class<E> enumType) {
        Objects.requireNonNull(enumType, "enumType");
        Map<String, E> byValue = new LinkedHashMap<>();
        // Two constants whose values print the same text count as duplicates and fail here. For
        // example, Integer 1 and String "1" both become "1".
        for (E c : enumType.getEnumConstants()) {
            Object v = c.getValue();
            String key = canonical(v);
            // A null value is stored under a null key. findByValueText never looks up null, so
            // deserialization never returns that constant.
            E existing = byValue.putIfAbsent(key, c);
            if (existing != null) {
                throw new IllegalStateException(
                        "枚举 " + enumType.getName() + " 存在重复的 value=" + key + "（" + existing.name() + " 与 " + c.name() + "）；value 必须唯一，否则序列化/反序列化结果不确定");
            }
        }
        return new BaseEnumIndex<>(enumType, byValue);
    }

    Class<E> enumType() {
        return enumType;
    }

    List<E> constants() {
        // Returns an unmodifiable list in declaration order.
        return List.of(enumType.getEnumConstants());
    }

    /**
     * 用 JSON token 的字面文本查找枚举常量。
     *
     * @param valueText JSON token 字面值
     * @return 匹配的枚举常量，未命中返回 null
     */
    @Nullable E findByValueText(@Nullable String valueText) {
        return valueText == null ? null : byValue.get(valueText);
    }

    /**
     * 规范化一个 value 对象为字符串（无损地）。
     *
     * @param v 原始 value
     * @return 规范化文本
     */
    static @Nullable String canonical(@Nullable Object v) {
        // Uses String.valueOf text, so 1 and 1L both become "1" and 1.0 becomes "1.0".
        return v == null ? null : String.valueOf(v);
    }
}
