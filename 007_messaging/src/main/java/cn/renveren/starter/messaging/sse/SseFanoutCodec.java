package cn.renveren.starter.messaging.sse;

import java.util.Optional;

import org.jspecify.annotations.Nullable;

/**
 * SSE 跨实例扇出的载荷编解码。
 *
 * <p>编解码 id 随每条消息携带，接收端据此选择对应的编解码器。</p>
 */
public interface SseFanoutCodec {

    /** 编解码器 id。 */
    String id();

    /**
     * 把载荷编码为文本。返回空表示本编解码器不支持该载荷。
     */
    Optional<String> encode(Object payload);

    /**
     * 从载荷文本还原载荷。
     */
    @Nullable
    Object decode(String text);
}
