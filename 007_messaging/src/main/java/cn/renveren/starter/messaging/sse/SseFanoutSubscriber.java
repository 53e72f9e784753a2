/*
 * Takes SSE fan-out frames from Redis pub/sub and hands them to the local manager, and nothing
 * else in the program calls it. onMessage turns the body into a String and guards the work. handle
 * parses the frame with SseFanoutProtocol.decode, drops frames this instance sent and frames whose
 * codec differs, decodes the payload and calls deliverLocal. The only state is the two final
 * fields set at construction.
 */
package cn.renveren.starter.messaging.sse;

import java.nio.charset.StandardCharsets;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.redis.connection.Message;
import org.springframework.data.redis.connection.MessageListener;

/**
 * SSE 跨实例扇出的 Redis 订阅端监听器。
 *
 * <p>把收到的帧解码后交给 {@code SseEmitterManager#deliverLocal} 投递到本机。
 * 以下场景会丢弃帧并打 WARN（绝不抛异常，避免拖垮监听回调）：
 * <ul>
 *   <li>body 为 null；</li>
 *   <li>帧结构解码失败（损坏/截断）；</li>
 *   <li>{@code codecId} 与本实例不一致，绝不跨版本投递；</li>
 *   <li>处理中抛出的任何异常（如载荷 {@code decode} 失败）。此类失败统一在 try/catch 集中消化，
 *       <strong>不向上传播</strong>。</li>
 * </ul>
 * 自发帧（{@code fromInstanceId} 等于本实例）在此忽略，以避免重复投递。
 */
public class SseFanoutSubscriber implements MessageListener {

    private static final Logger log = LoggerFactory.getLogger(SseFanoutSubscriber.class);

    private final SseEmitterManager manager;
    private final String instanceId;

    /**
     * 构造订阅端监听器。
     *
     * @param manager    本地发射器管理器（持有投递与编解码器）
     * @param instanceId 本实例 instance-id（用于忽略自发帧）
     */
    public SseFanoutSubscriber(SseEmitterManager manager, String instanceId) {
        this.manager = manager;
        this.instanceId = instanceId;
    }

    @Override
    public void onMessage(Message message, byte @Nullable [] pattern) {
        String channel = channelOf(message);
        byte[] body = message.getBody();
        if (body == null) {
            log.warn("[renveren-starter] 收到 body 为 null 的 SSE 扇出消息，已丢弃：channel={}", channel);
            return;
        }
        try {
            // The frame must be a String before parsing, since the protocol's length prefixes
            // count UTF-16 chars of the decoded text, not bytes.
            String frame = new String(body, StandardCharsets.UTF_8);
            handle(frame, channel);
        } catch (Exception e) {
            // The catch-all would otherwise swallow an interruption, so the thread's interrupt
            // flag is set again before logging.
            if (e instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
            log.warn("[renveren-starter] 处理 SSE 扇出帧失败，已丢弃该帧：channel={}", channel, e);
        }
    }

    /**
     * 取本次消息来自的 Redis 频道，仅用于诊断；按 UTF-8 解码，缺失时为 {@code <unknown>}。
     */
    private static String channelOf(Message message) {
        byte[] raw = message.getChannel();
        return raw == null ? "<unknown>" : new String(raw, StandardCharsets.UTF_8);
    }

    /**
     * 解帧并按语义投递。抛出的异常由 {@link #onMessage} 统一消化。
     *
     * @param frame   Redis 帧字符串
     * @param channel 来源频道（仅用于日志）
     */
    private void handle(String frame, String channel) {
        SseFanoutProtocol.@Nullable Decoded decoded = SseFanoutProtocol.decode(frame);
        if (decoded == null) {
            log.warn("[renveren-starter] 收到无法解析的 SSE 扇出帧，已丢弃：channel={}", channel);
            return;
        }
        // The self-check runs before the codec check, so this instance's own frames are skipped
        // quietly.
        if (instanceId.equals(decoded.fromInstanceId())) {
            log.debug("[renveren-starter] 忽略本实例发布的 SSE 扇出帧：event={}", decoded.message().event());
            return;
        }
        SseFanoutCodec codec = manager.getCodec();
        // Codec ids must match exactly; any other id drops the frame before its payload is
        // decoded.
        if (!codec.id().equals(decoded.message().codecId())) {
            log.warn("[renveren-starter] SSE 扇出帧 codec 版本不一致，已丢弃"
                            + "（本实例 codec={}，帧 codec={}）：event={}",
                    codec.id(), decoded.message().codecId(), decoded.message().event());
            return;
        }
        // A failing payload decode throws to onMessage's catch, so deliverLocal is not reached and
        // the frame is dropped.
        Object payload = codec.decode(decoded.message().payloadText());
        manager.deliverLocal(decoded.message(), payload);
    }
}
