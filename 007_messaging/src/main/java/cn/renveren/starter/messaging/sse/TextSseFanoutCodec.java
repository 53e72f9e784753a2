/*
 * Turns fan-out payloads into a one-character type tag followed by a text body, and back again.
 * encode picks the tag by testing the payload's runtime type, and decode switches on the first
 * character. Round trips keep the value but not always the type: numbers come back as BigDecimal
 * and enums come back as name strings. A payload that encode cannot represent gives an empty
 * Optional rather than an exception.
 */
package cn.renveren.starter.messaging.sse;

import java.math.BigDecimal;
import java.util.Optional;

import org.jspecify.annotations.Nullable;

/**
 * fan-out 文本载荷编解码器，采用类型标签前缀：
 *
 * <ul>
 *   <li>{@code n}：null
 *   <li>{@code b1} / {@code b0}：布尔
 *   <li>{@code d<十进制>}：数字（整数、十进制、指数）
 *   <li>{@code s<原文>}：字符串及其他字符序列，枚举按名称
 *   <li>{@code c<字符>}：char
 * </ul>
 *
 * <p>非十进制 {@link Number} 返回 {@code Optional.empty()}。
 */
public class TextSseFanoutCodec implements SseFanoutCodec {

    /**
     * id() returns this value, so changing it changes the identifier this codec reports.
     */
    public static final String ID = "text-v1";

    private static final char TAG_NULL = 'n';
    private static final char TAG_BOOLEAN = 'b';
    private static final char TAG_NUMBER = 'd';
    private static final char TAG_STRING = 's';
    private static final char TAG_CHAR = 'c';

    private static final String BOOLEAN_TRUE_BODY = "1";
    private static final String BOOLEAN_FALSE_BODY = "0";

    @Override
    public String id() {
        return ID;
    }

    @Override
    public Optional<String> encode(@Nullable Object payload) {
        if (payload == null) {
            return Optional.of(String.valueOf(TAG_NULL));
        }
        if (payload instanceof Boolean bool) {
            return Optional.of(
                    TAG_BOOLEAN + (bool ? BOOLEAN_TRUE_BODY : BOOLEAN_FALSE_BODY));
        }
        // Validity is judged on the toString text. For example, 12.5 encodes as d12.5, but a
        // Double NaN or Infinity prints text that BigDecimal rejects, so encode returns empty.
        if (payload instanceof Number number) {
            String text = number.toString();
            return isDecimalText(text)
                    ? Optional.of(TAG_NUMBER + text)
                    : Optional.empty();
        }
        if (payload instanceof CharSequence chars) {
            return Optional.of(TAG_STRING + chars.toString());
        }
        if (payload instanceof Character character) {
            return Optional.of(TAG_CHAR + character.toString());
        }
        // An enum shares the string tag, so decode gives back its name as a String, not the
        // constant.
        if (payload instanceof Enum<?> enumValue) {
            return Optional.of(TAG_STRING + enumValue.name());
        }
        return Optional.empty();
    }

    @Override
    public @Nullable Object decode(String text) {
        // Empty input has no tag to read, so it decodes to the empty string and charAt is never
        // reached.
        if (text.isEmpty()) {
            return "";
        }
        char tag = text.charAt(0);
        String body = text.substring(1);
        return switch (tag) {
            case TAG_NULL -> null;
            // Any body other than 1 decodes to false, including a malformed one.
            case TAG_BOOLEAN -> BOOLEAN_TRUE_BODY.equals(body);
            // An Integer 3 sent as d3 returns as BigDecimal 3.
            case TAG_NUMBER -> decodeDecimal(body);
            // An empty char body has no character to return, so it falls back to the empty String.
            case TAG_CHAR -> body.isEmpty() ? "" : body.charAt(0);
            case TAG_STRING -> body;
            // An unknown tag is dropped and the rest of the text is returned.
            default -> body;
        };
    }

    private static boolean isDecimalText(String text) {
        try {
            new BigDecimal(text);
            return true;
        } catch (NumberFormatException ignored) {
            return false;
        }
    }

    private static Object decodeDecimal(String body) {
        try {
            return new BigDecimal(body);
        } catch (NumberFormatException ignored) {
            // If the body does not parse as a decimal, the raw body string is returned instead of
            // throwing.
            return body;
        }
    }
}
