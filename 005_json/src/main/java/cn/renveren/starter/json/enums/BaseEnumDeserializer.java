/*
 * Turns a JSON scalar into a BaseEnum constant by reducing the token to text and looking it up in
 * a BaseEnumIndex keyed by each constant's value as text. A JSON null yields null, while objects,
 * arrays or values with no matching constant are reported as an input mismatch.
 */
package cn.renveren.starter.json.enums;

import cn.renveren.starter.core.enums.BaseEnum;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.jspecify.annotations.Nullable;

import tools.jackson.core.JsonParser;
import tools.jackson.core.JsonToken;
import tools.jackson.databind.DeserializationContext;
import tools.jackson.databind.ValueDeserializer;

final class BaseEnumDeserializer<E extends Enum<E> & BaseEnum<?>> extends ValueDeserializer<E> {

    private final BaseEnumIndex<E> index;

    BaseEnumDeserializer(BaseEnumIndex<E> index) {
        this.index = index;
    }

    @Override
    public @Nullable E deserialize(JsonParser p, DeserializationContext ctxt) {
        JsonToken t = p.currentToken();

        if (t == JsonToken.VALUE_NULL) {
            return null;
        }

        // Numbers go through their Number's toString, so 1 finds a constant whose value is Integer
        // 1 (key "1"), and so does the string "1"; but 1.0 gives "1.0" and matches nothing.
        String raw = scalarText(p, t);
        if (raw == null) {
            return ctxt.reportInputMismatch(index.enumType(), "枚举 %s 只接受数字/字符串/布尔值，实际收到 %s", index.enumType().getSimpleName(), t);
        }

        E target = index.findByValueText(raw);
        if (target == null) {
            // Lists each constant's value text in declaration order for the error message; a
            // constant with a null value shows as "null".
            String hint = index.constants().stream()
                    .map(c -> BaseEnumIndex.canonical(c.getValue()))
                    .collect(Collectors.joining(", "));
            return ctxt.reportInputMismatch(index.enumType(), "枚举 %s 不支持 value=%s，可选值：%s", index.enumType().getSimpleName(), raw, hint);
        }
        return target;
    }

    /**
     * 读取标量文本；容忍数字/字符串/布尔 三种 JSON 形式。
     *
     * @param p  解析器
     * @param t  当前 token
     * @return 文本，不可识别时返回 null
     */
    private static @Nullable String scalarText(JsonParser p, JsonToken t) {
        if (t == JsonToken.VALUE_STRING) {
            return p.getString();
        } else if (t == JsonToken.VALUE_TRUE) {
            return Boolean.TRUE.toString();
        } else if (t == JsonToken.VALUE_FALSE) {
            return Boolean.FALSE.toString();
        } else if (t != null && t.isNumeric()) {
            return p.getNumberValue().toString();
        }
        return null;
    }

    Class<E> handledEnumType() {
        return index.enumType();
    }

    /**
     * Names come straight from the enum class, in declaration order, independent of the value
     * index.
     */
    List<String> constantNames() {
        return Arrays.stream(index.enumType().getEnumConstants()).map(Enum::name).toList();
    }
}
