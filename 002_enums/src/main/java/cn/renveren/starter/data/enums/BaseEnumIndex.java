package cn.renveren.starter.data.enums;

import cn.renveren.starter.core.enums.BaseEnum;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.jspecify.annotations.Nullable;

/**
 * 单个 {@link BaseEnum} 枚举类型的「按 value 文本反查常量」索引。
 *
 * <p>自带重复 value 校验：value 必须在同一枚举内唯一，否则按值解析会得到不确定结果，构建期即暴露。
 *
 * @param <E> 枚举常量类型
 */
final class BaseEnumIndex<E extends Enum<E> & BaseEnum<?>> {

    private final Class<E> enumType;

    /**
     * value 文本 → 常量。用 {@link LinkedHashMap} 保证异常提示里的可选值有稳定、好读的顺序。
     */
    private final Map<String, E> byValue;

    private BaseEnumIndex(Class<E> enumType, Map<String, E> byValue) {
        this.enumType = enumType;
        this.byValue = byValue;
    }

    /** 为给定枚举构建索引；value 重复立即抛错。 */
    static <E extends Enum<E> & BaseEnum<?>> BaseEnumIndex<E> of(Class<E> enumType) {
        Objects.requireNonNull(enumType, "enumType");
        Map<String, E> byValue = new LinkedHashMap<>();
        for (E constant : enumType.getEnumConstants()) {
            // The key is the value's text, so a null value is stored under "null", and values of
            // different types with the same text, such as Integer 1 and String "1", count as
            // duplicates.
            String key = String.valueOf(constant.getValue());
            // putIfAbsent keeps the first constant in the map, so the error can name both the
            // earlier and the later constant.
            E existing = byValue.putIfAbsent(key, constant);
            if (existing != null) {
                throw new IllegalStateException("枚举 " + enumType.getName()
                        + " 存在重复的 value=" + key + "（" + existing.name() + " 与 " + constant.name()
                        + "）；value 必须唯一，否则落库/回填结果不确定");
            }
        }
        return new BaseEnumIndex<>(enumType, byValue);
    }

    Class<E> enumType() {
        return enumType;
    }

    /**
     * 按数据库值文本反查常量。
     *
     * @param valueText 数据库列值文本，{@code null} 返回 {@code null}
     * @return 对应常量；文本存在但无匹配时返回 {@code null}，由调用方决定异常口径（见 TypeHandler 的 fromDb）
     */
    @Nullable E findByValueText(@Nullable String valueText) {
        // The lookup is an exact, case-sensitive text match with no trimming, so " 1" does not
        // find "1".
        return valueText == null ? null : byValue.get(valueText);
    }

    /** 全部合法值文本，逗号分隔，用于数据不一致时的异常提示。 */
    String valueTexts() {
        return byValue.keySet().stream().collect(Collectors.joining(", "));
    }
}
