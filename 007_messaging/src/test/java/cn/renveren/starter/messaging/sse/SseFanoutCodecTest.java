/*
 * Checks the round trips of the two fan-out codecs. The text codec carries only scalar values and
 * refuses what it cannot represent, while the Jackson codec also accepts objects by writing them
 * as JSON text.
 */
package cn.renveren.starter.messaging.sse;

import static org.assertj.core.api.Assertions.assertThat;

import java.math.BigDecimal;
import java.time.DayOfWeek;
import java.util.Map;

import org.junit.jupiter.api.Test;

import tools.jackson.databind.json.JsonMapper;

class SseFanoutCodecTest {

    @Test
    void textCodecRoundTripsScalarsOnly() {
        TextSseFanoutCodec codec = new TextSseFanoutCodec();
        assertThat(codec.decode(codec.encode(null).orElseThrow())).isNull();
        assertThat(codec.decode(codec.encode(true).orElseThrow())).isEqualTo(true);
        // Decoding does not restore the original Java type: 12.5 comes back as a BigDecimal and an
        // enum comes back as its name.
        assertThat(codec.decode(codec.encode(12.5).orElseThrow())).isEqualTo(new BigDecimal("12.5"));
        assertThat(codec.decode(codec.encode('x').orElseThrow())).isEqualTo('x');
        assertThat(codec.decode(codec.encode(DayOfWeek.MONDAY).orElseThrow())).isEqualTo("MONDAY");
        // NaN and a map encode to an empty Optional, which makes SseEmitterManager deliver such a
        // payload only on the local instance.
        assertThat(codec.encode(Double.NaN)).isEmpty();
        assertThat(codec.encode(Map.of("a", 1))).isEmpty();
    }

    @Test
    void jacksonCodecCarriesObjectsAsJson() {
        JacksonSseFanoutCodec codec = new JacksonSseFanoutCodec(JsonMapper.builder().build());
        String text = codec.encode(Map.of("a", 1)).orElseThrow();
        assertThat(text).isEqualTo("j{\"a\":1}");
        // The object decodes to its JSON string, not back into a map.
        assertThat(codec.decode(text)).isEqualTo("{\"a\":1}");
        assertThat(codec.decode(codec.encode("plain").orElseThrow())).isEqualTo("plain");
        assertThat(codec.encode(Double.POSITIVE_INFINITY)).isEmpty();
    }
}
