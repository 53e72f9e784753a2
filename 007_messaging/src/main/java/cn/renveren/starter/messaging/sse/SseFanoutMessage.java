package cn.renveren.starter.messaging.sse;

import java.util.Objects;

import org.jspecify.annotations.Nullable;

/**
 * SSE 跨实例扇出消息：携带事件名、可选的目标用户、载荷编解码 id 与编码后的载荷文本。
 *
 * <pre>
 * {
 *   "event":       "notification",
 *   "audience":    "userid-1",
 *   "codecId":     "json-v1",
 *   "payloadText": "..."
 * }
 * </pre>
 *
 * @param event          业务事件名
 * @param audience       目标用户 ID；null 表示全量广播
 * @param codecId        编解码 id，供接收端选择编解码器
 * @param payloadText    编码后的载荷文本
 */
public record SseFanoutMessage(
        String event,
        @Nullable String audience,
        String codecId,
        String payloadText) {

    /**
     * Only audience may be null. A null event, codecId or payloadText throws NullPointerException
     * here, at construction.
     */
    public SseFanoutMessage {
        Objects.requireNonNull(event, "event 不能为空");
        Objects.requireNonNull(codecId, "codecId 不能为空");
        Objects.requireNonNull(payloadText, "payloadText 不能为空");
    }

    /** 是否为全量广播（无 audience）。 */
    public boolean broadcast() {
        // Only null means broadcast. An empty string still counts as a targeted audience.
        return audience == null;
    }
}
