/*
 * Tests throttled warning loggers. WarnThrottled lets one warning through per window timed by a
 * Clock and counts suppressed calls. KeyedWarnThrottled keeps a separate window and count per key,
 * timed by a nanosecond source.
 */
package cn.renveren.starter.tools.warn;

import static org.assertj.core.api.Assertions.assertThat;

import java.time.Clock;
import java.time.Instant;
import java.time.ZoneOffset;
import java.util.concurrent.atomic.AtomicLong;

import org.junit.jupiter.api.Test;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class WarnThrottledTest {

    private static final Logger LOG = LoggerFactory.getLogger(WarnThrottledTest.class);

    @Test
    void oneWarningPerWindow() {
        AtomicLong now = new AtomicLong(1_000);
        WarnThrottled warn = new WarnThrottled(100, LOG, new Clock() {
            @Override
            public ZoneOffset getZone() {
                return ZoneOffset.UTC;
            }

            @Override
            public Clock withZone(java.time.ZoneId zone) {
                return this;
            }

            @Override
            public Instant instant() {
                return Instant.ofEpochMilli(now.get());
            }
        });
        assertThat(warn.tryWarn("w {}", 1)).isTrue();
        assertThat(warn.tryWarn("w {}", 2)).isFalse();
        // The window opened at 1 000 with a width of 100 ms: at 1 099 it is still closed, and at 1
        // 100 it reopens. Calls 2 and 3 were suppressed.
        now.addAndGet(99);
        assertThat(warn.tryWarn("w {}", 3)).isFalse();
        now.addAndGet(1);
        assertThat(warn.tryWarn("w {}", 4)).isTrue();
        assertThat(warn.suppressedCount()).isEqualTo(2);
    }

    @Test
    void keysAreIndependent() {
        // Starting below zero shows that window checks work on negative nanosecond readings.
        AtomicLong nanos = new AtomicLong(-5_000_000_000L);
        KeyedWarnThrottled warn = new KeyedWarnThrottled(100, LOG, nanos::get);
        assertThat(warn.tryWarn("a", "a")).isTrue();
        assertThat(warn.tryWarn("a", "a")).isFalse();
        assertThat(warn.tryWarn("b", "b")).isTrue();
        // acquire returns -1 while the key's window is open. After 100 ms it returns 2, counting
        // the refused tryWarn and the refused acquire.
        assertThat(warn.acquire("a")).isEqualTo(-1);
        nanos.addAndGet(100_000_000L);
        assertThat(warn.acquire("a")).isEqualTo(2);
        assertThat(warn.suppressedCount("a")).isEqualTo(2);
        assertThat(warn.suppressedCount("b")).isZero();
        // Querying an unknown key creates no window, so only "a" and "b" are counted.
        assertThat(warn.suppressedCount("c")).isZero();
        assertThat(warn.windowCount()).isEqualTo(2);
    }
}
