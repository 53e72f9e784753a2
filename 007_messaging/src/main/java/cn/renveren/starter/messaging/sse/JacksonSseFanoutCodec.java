package cn.renveren.starter.messaging.sse;

import java.util.Objects;
import java.util.Optional;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tools.jackson.databind.ObjectMapper;

/**
 * Jackson 兜底编解码器：标量载荷交由 {@link TextSseFanoutCodec}，其余载荷编码为带 {@code 'j'} 前缀的 JSON 文本。
 *
 * <pre>{@code
 * @Bean SseFanoutCodec jsonFanoutCodec(ObjectMapper objectMapper) {
 *     return new JacksonSseFanoutCodec(objectMapper);
 * }
 * }</pre>
 *
 * <p>无法 JSON 化的载荷（非有限数字、序列化失败的对象）按"不支持"处理：{@link #encode} 返回 {@link Optional#empty()}，不抛错。</p>
 */
public class JacksonSseFanoutCodec implements SseFanoutCodec {

    /** 编解码器 id。 */
    public static final String ID = "json-v1";

    /**
     * JSON 载荷文本前缀：载荷文本首字符为 '{@value}'，其后为 JSON 正文。
     */
    static final char JSON_PREFIX = 'j';

    private static final Logger log = LoggerFactory.getLogger(JacksonSseFanoutCodec.class);

    /** 标量载荷交由 {@link TextSseFanoutCodec} 编解码。 */
    private static final TextSseFanoutCodec SCALARS = new TextSseFanoutCodec();

    private final ObjectMapper objectMapper;

    public JacksonSseFanoutCodec(ObjectMapper objectMapper) {
        // A missing mapper fails here at construction rather than on the first encode.
        this.objectMapper = Objects.requireNonNull(objectMapper, "objectMapper 不能为空");
    }

    @Override
    public String id() {
        return ID;
    }

    @Override
    public Optional<String> encode(Object payload) {
        // 标量优先交由 TextSseFanoutCodec 编码；空结果即"不支持"，落到下方 JSON 兜底编码。
        Optional<String> scalar = SCALARS.encode(payload);
        if (scalar.isPresent()) {
            return scalar;
        }
        // 标量编解码器未接受的数字（NaN / ±Infinity）无法用 JSON 承载，按不支持处理。
        if (payload instanceof Number value) {
            log.debug("[renveren-starter] 非有限数字无法被扇出协议承载（NaN/±Infinity），按不支持处理：payloadType={}",
                    value.getClass().getName());
            return Optional.empty();
        }
        try {
            // The 'j' prefix lets decode tell JSON text from scalar text. Decoding gives back the
            // JSON body as a String, not the original object.
            return Optional.of(JSON_PREFIX + objectMapper.writeValueAsString(payload));
        } catch (Exception e) {
            log.debug("[renveren-starter] SSE 载荷无法用 JSON 承载，按不支持处理（发布方将只投本实例）：payloadType={}",
                    payload.getClass().getName(), e);
            return Optional.empty();
        }
    }

    /**
     * 解码载荷文本：首字符为 {@code 'j'} 时去掉前缀返回 JSON 正文；其他文本委托 {@link TextSseFanoutCodec}。
     *
     * @return JSON 正文文本，或委托解码的结果
     */
    @Override
    public @Nullable Object decode(String text) {
        // Empty text cannot carry the prefix, so it goes to the scalar codec. Testing isEmpty
        // first keeps charAt from throwing.
        if (!text.isEmpty() && text.charAt(0) == JSON_PREFIX) {
            return text.substring(1); // 跳过 'j' 前缀，返回 JSON 正文
        }
        // Any text without the 'j' prefix is treated as scalar text.
        return SCALARS.decode(text);
    }
}
