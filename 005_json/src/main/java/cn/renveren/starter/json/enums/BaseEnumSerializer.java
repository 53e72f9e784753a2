package cn.renveren.starter.json.enums;

import cn.renveren.starter.core.enums.BaseEnum;

import tools.jackson.core.JsonGenerator;
import tools.jackson.databind.SerializationContext;
import tools.jackson.databind.ValueSerializer;

/**
 * 序列化器：把 BaseEnum 常量写成其 {@code value} 的原始值（原类型透传）。
 * <ul>
 *   <li>value 为数字 → 输出数字</li>
 *   <li>value 为布尔 → 输出布尔</li>
 *   <li>value 为字符串 → 输出字符串</li>
 *   <li>value 为 null → 输出 JSON null</li>
 * </ul>
 *
 * @param <E> 实现
 */
final class BaseEnumSerializer<E extends Enum<E> & BaseEnum<?>> extends ValueSerializer<E> {

    /**
     * Used only for the enum type. Values are read from the constant itself.
     */
    private final BaseEnumIndex<E> index;

    BaseEnumSerializer(BaseEnumIndex<E> index) {
        this.index = index;
    }

    @Override
    public void serialize(E value, JsonGenerator g, SerializationContext ctxt) {
        Object v = value.getValue();
        // A null value is written as JSON null. On reading, that null becomes a null field, not
        // this constant.
        if (v == null) {
            g.writeNull();
            return;
        }
        // 写 value 的原生值：按 value 的运行时类型写出（数字/布尔/字符串保留原类型，精度无损）
        // 写入交由 Jackson 原生处理，避免字符串化后类型丢失
        ctxt.writeValue(g, v);
    }

    Class<E> handledEnumType() {
        return index.enumType();
    }
}
