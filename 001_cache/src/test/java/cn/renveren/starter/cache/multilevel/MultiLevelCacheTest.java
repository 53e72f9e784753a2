/*
 * Tests for the multi-level cache. One test feeds raw message bodies straight to
 * CacheInvalidationListener. The other runs MultiLevelCacheService over a Redis on the Lettuce
 * default host and checks the Micrometer meters after a fixed sequence of reads. That sequence
 * covers a first load, a local hit, a cached null, and a read after only the local entry was
 * dropped. It then checks the evict message and a recorder that throws.
 */
package cn.renveren.starter.cache.multilevel;

import static org.assertj.core.api.Assertions.assertThat;

import cn.renveren.starter.cache.core.CacheService;

import io.micrometer.core.instrument.simple.SimpleMeterRegistry;

import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.data.redis.connection.DefaultMessage;
import org.springframework.data.redis.connection.lettuce.LettuceConnectionFactory;
import org.springframework.data.redis.core.StringRedisTemplate;

class MultiLevelCacheTest {

    @Test
    void listenerParsesBodies() {
        List<String> invalidated = new ArrayList<>();
        // The override records which keys the listener asks to clear instead of touching the map.
        MultiLevelCacheService service = new MultiLevelCacheService(null, "me", CacheMetricsRecorder.NOOP, m -> { }) {
            @Override
            public void invalidateLocalOnly(String key) {
                invalidated.add(key);
            }
        };
        CacheInvalidationListener listener = new CacheInvalidationListener(service, "me");
        // Only the last body is well formed and from another instance: a missing or empty prefix,
        // a zero length, a length past the body, a non-numeric length and this instance's own id
        // "me" are all ignored, while "5:node1user:42" yields user:42.
        for (String body : List.of("no-separator", ":x", "0:x", "9:abc", "x:abc", "2:mekey", "5:node1user:42")) {
            listener.onMessage(new DefaultMessage(new byte[0], body.getBytes(StandardCharsets.UTF_8)), null);
        }
        assertThat(invalidated).containsExactly("user:42");
    }

    @Test
    void metricsFollowReads() {
        LettuceConnectionFactory factory = new LettuceConnectionFactory();
        // A factory built outside Spring must be started by hand and destroyed in finally.
        factory.start();
        try {
            StringRedisTemplate redis = new StringRedisTemplate(factory);
            CacheService l2 = new CacheService(redis);
            SimpleMeterRegistry registry = new SimpleMeterRegistry();
            List<String> published = new ArrayList<>();
            MultiLevelCacheService cache = new MultiLevelCacheService(l2, "node1",
                    MicrometerCacheMetrics.of(registry, "c"), published::add);
            String key = "test:" + UUID.randomUUID();
            Duration ttl = Duration.ofMinutes(1);

            assertThat(cache.getOrLoad(key, String.class, () -> "v", ttl)).isEqualTo("v");
            assertThat(cache.getOrLoad(key, String.class, () -> "other", ttl)).isEqualTo("v");
            assertThat(cache.getOrLoad(key + ":null", String.class, () -> null, ttl)).isNull();
            assertThat(cache.getOrLoad(key + ":null", String.class, () -> "late", ttl)).isNull();
            cache.invalidateLocalOnly(key);
            assertThat(cache.getOrLoad(key, String.class, () -> "other", ttl)).isEqualTo("v");

            // Trace: read 1 misses both levels and loads "v"; read 2 hits the local map; read 3
            // misses both and loads null, kept as the sentinel; read 4 hits the sentinel, so
            // "late" never loads; after invalidateLocalOnly, read 5 misses locally but hits Redis.
            // That gives local 1 hit and 3 misses, Redis 1 hit and 2 misses, one sentinel hit and
            // 2 loads.
            assertThat(count(registry, "l1", "hit")).isEqualTo(1);
            assertThat(count(registry, "l1", "miss")).isEqualTo(3);
            assertThat(count(registry, "l2", "hit")).isEqualTo(1);
            assertThat(count(registry, "l2", "miss")).isEqualTo(2);
            assertThat(registry.get(MicrometerCacheMetrics.NULL_SENTINEL_METRIC).counter().count()).isEqualTo(1);
            assertThat(registry.get(MicrometerCacheMetrics.LOADS_METRIC).counter().count()).isEqualTo(2);

            cache.evict(key);
            assertThat(l2.exists(key)).isFalse();
            // The published body is the id length, a colon, the id, then the key with no
            // separator.
            assertThat(published).containsExactly("5:node1" + key);

            // A proxy whose every method throws, to check that metric failures do not break
            // getOrLoad.
            CacheMetricsRecorder throwing = (CacheMetricsRecorder) Proxy.newProxyInstance(
                    getClass().getClassLoader(), new Class<?>[] {CacheMetricsRecorder.class}, (proxy, method, args) -> {
                        throw new IllegalStateException("metrics down");
                    });
            MultiLevelCacheService safe = new MultiLevelCacheService(l2, "node2", throwing, m -> { });
            // evict above removed the Redis value, so node2 loads and stores "w"; the next read is
            // a local hit and returns "w" again.
            assertThat(safe.getOrLoad(key, String.class, () -> "w", ttl)).isEqualTo("w");
            assertThat(safe.getOrLoad(key, String.class, () -> "x", ttl)).isEqualTo("w");
            l2.delete(key);
        } finally {
            factory.destroy();
        }
    }

    private static double count(SimpleMeterRegistry registry, String level, String result) {
        // Reads the request counter for one level and result tag pair.
        return registry.get(MicrometerCacheMetrics.REQUESTS_METRIC).tag("level", level).tag("result", result).counter().count();
    }
}
