package cn.renveren.starter.messaging.sse;

import java.util.Objects;

import org.jspecify.annotations.Nullable;

/**
 * Redis 扇出帧的编解码协议（内部实现细节，包私有）。
 *
 * <p>帧格式（均为<strong>长度前缀字段</strong>，字段内容可含任意字符）：
 * <pre>
 * <kind char: B|U>
 * field(codecId) field(instanceId) <flag char: 1|0> field(audience) field(payloadText) field(event)
 * </pre>
 * 每个字段写作 {@code <字符长度>:<字符内容>}。例如 instanceId 为 {@code abc} 且 kind 为广播时（空格仅为可读）：
 * {@code B 3:<codecId> 3:abc 0 0: 5:order}（audience 字段长度为 0、内容为空，但必须占位）。
 *
 * <p>之所以不用定界符：事件名等字段可能含任意字符，定界符会被字段内容破坏。长度前缀按字符数（UTF-16 码元）编码，
 * 与 String 切片的索引单位一致，中文/emoji 等多字节内容自然正确。
 *
 * <p>本类为纯函数，不依赖任何 Spring / Redis 类型，便于单元测试边界与 malformed 输入。
 */
final class SseFanoutProtocol {

    /**
     * The kind and flag markers are written as single bare characters, not as length-prefixed
     * fields, and decode reads them with nextChar.
     */
    private static final char KIND_AUDIENCE = 'U';
    private static final char KIND_BROADCAST = 'B';
    private static final char AUDIENCE_PRESENT = '1';
    private static final char AUDIENCE_ABSENT = '0';

    private SseFanoutProtocol() {
    }

    /**
     * 编码一帧。
     *
     * @param message    待发布的扇出消息
     * @param instanceId 发帧实例 id（接收侧据此忽略自发帧）
     * @return 编码后的帧字符串
     */
    static String encode(SseFanoutMessage message, String instanceId) {
        boolean broadcast = message.broadcast();
        StringBuilder sb = new StringBuilder(64);
        sb.append(broadcast ? KIND_BROADCAST : KIND_AUDIENCE);
        appendField(sb, message.codecId());
        appendField(sb, instanceId);
        // Broadcast frames still write an empty audience field "0:", so both kinds share one fixed
        // six-part layout and decode reads every part in the same order.
        if (broadcast) {
            sb.append(AUDIENCE_ABSENT);
            appendField(sb, "");
        } else {
            sb.append(AUDIENCE_PRESENT);
            appendField(sb, Objects.requireNonNull(message.audience(), "非广播消息的 audience 不能为空"));
        }
        appendField(sb, message.payloadText());
        appendField(sb, message.event());
        return sb.toString();
    }

    /**
     * 解码一帧。任何结构异常、字段越界或长度/内容不一致都返回 {@code null}，
     * 由调用方记日志丢弃。
     *
     * @param frame 收到的帧字符串
     * @return 解码后的 {@link Decoded}；帧不合法时返回 {@code null}
     */
    static @Nullable Decoded decode(String frame) {
        Cursor cursor = new Cursor(frame);

        // Every part is read before any check. The cursor returns null for a missing or malformed
        // piece, and the single null check below then rejects the frame.
        Character kind = cursor.nextChar();
        if (kind == null || (kind != KIND_AUDIENCE && kind != KIND_BROADCAST)) {
            return null;
        }
        String codecId = cursor.nextField();
        String instanceId = cursor.nextField();
        Character audienceFlag = cursor.nextChar();
        String audienceField = cursor.nextField();
        String payloadText = cursor.nextField();
        String event = cursor.nextField();

        if (codecId == null || instanceId == null || audienceFlag == null
                || audienceField == null || payloadText == null || event == null) {
            return null;
        }
        if (audienceFlag != AUDIENCE_PRESENT && audienceFlag != AUDIENCE_ABSENT) {
            return null;
        }
        if (!cursor.exhausted()) {
            // 拒绝尾部多余字符：编解码应无损对称，尾部残留说明帧被截断或拼接损坏
            return null;
        }

        boolean hasAudience = audienceFlag == AUDIENCE_PRESENT;
        // kind 与 flag 必须一致：B（广播） flag 0、U（定向）flag 1；不一致视为损坏
        if (hasAudience != (kind == KIND_AUDIENCE)) {
            return null;
        }
        String audience = hasAudience ? audienceField : null;
        return new Decoded(new SseFanoutMessage(event, audience, codecId, payloadText), instanceId);
    }

    /**
     * 解码结果：扇出消息 + 发帧实例 id（用于接收侧忽略自发帧）。
     *
     * @param message        解出的扇出消息
     * @param fromInstanceId 发帧实例 id
     */
    record Decoded(SseFanoutMessage message, String fromInstanceId) {
    }

    private static void appendField(StringBuilder sb, String value) {
        // The length is value.length() in UTF-16 units. "abc" becomes "3:abc", "订单" becomes
        // "2:订单", an emoji becomes "2:" plus its surrogate pair, and "" becomes "0:".
        sb.append(value.length()).append(':').append(value);
    }

    /**
     * 逐字段/逐字符扫描帧的游标，校验长度前缀与内容边界。
     */
    private static final class Cursor {

        private final String text;
        private int index;

        Cursor(String text) {
            this.text = text;
        }

        @Nullable
        Character nextChar() {
            if (index >= text.length()) {
                return null;
            }
            return text.charAt(index++);
        }

        /**
         * 读取一个长度前缀字段。格式 {@code <长度>:<内容>}；长度非法、缺冒号或内容越界返回 {@code null}。
         */
        @Nullable
        String nextField() {
            // The search starts at the current index, and the text before the colon is the length.
            // If no colon is found, the frame is treated as truncated.
            int sep = text.indexOf(':', index);
            if (sep < 0) {
                return null;
            }
            int length;
            try {
                length = Integer.parseInt(text.substring(index, sep));
            } catch (NumberFormatException e) {
                return null;
            }
            if (length < 0) {
                return null;
            }
            int start = sep + 1;
            // This is computed as a long because a prefix such as 2147483647 added to start would
            // overflow an int, wrap negative and pass the bound check below.
            long end = (long) start + length;
            if (end > text.length()) {
                return null;
            }
            index = (int) end;
            return text.substring(start, index);
        }

        boolean exhausted() {
            return index == text.length();
        }
    }
}
