/*
 * Integration tests that start the core, Redis and cache auto-configurations against a running
 * Redis and use the cache through CacheUtils, CacheService and MultiLevelCacheService. Each test
 * prefixes its keys with a random UUID and deletes them at the end, so runs do not collide. Nested
 * runner.run calls create two application contexts sharing one Redis and acting as two instances.
 * They check that type information survives between the two contexts and that an evict on one
 * clears the other's local entry.
 */
package cn.renveren.starter.cache;

import static org.assertj.core.api.Assertions.assertThat;

import cn.renveren.starter.cache.autoconfigure.CacheAutoConfiguration;
import cn.renveren.starter.cache.core.CacheService;
import cn.renveren.starter.cache.multilevel.MultiLevelCacheService;
import cn.renveren.starter.cache.util.CacheUtils;
import cn.renveren.starter.core.autoconfigure.CoreAutoConfiguration;

import java.time.Duration;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import org.awaitility.Awaitility;
import org.junit.jupiter.api.Test;
import org.springframework.boot.autoconfigure.AutoConfigurations;
import org.springframework.boot.data.redis.autoconfigure.DataRedisAutoConfiguration;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;

class CacheTest {

    /**
     * Non-final class with public fields and a public no-arg constructor so Jackson can rebuild
     * it; equals lets assertions compare by content.
     */
    public static class Profile {
        public String name;
        public int age;

        public Profile() {
        }

        Profile(String name, int age) {
            this.name = name;
            this.age = age;
        }

        @Override
        public boolean equals(Object other) {
            return other instanceof Profile p && Objects.equals(name, p.name) && age == p.age;
        }

        @Override
        public int hashCode() {
            return Objects.hash(name, age);
        }
    }

    /**
     * A record is final, so it only gets a type id because toJson writes through an Object writer.
     */
    public record Point(String label, int x) {
    }

    /**
     * The core auto-configuration is included so SpringUtils receives the context that static
     * helpers such as CacheUtils use.
     */
    private final ApplicationContextRunner runner = new ApplicationContextRunner().withConfiguration(AutoConfigurations.of(
            CoreAutoConfiguration.class, DataRedisAutoConfiguration.class, CacheAutoConfiguration.class));

    @Test
    void cacheUtilsOnRedis() {
        String p = "test:" + UUID.randomUUID() + ":";
        Duration ttl = Duration.ofMinutes(1);
        runner.run(ctx -> {
            CacheUtils.set(p + "profile", new Profile("li", 3));
            assertThat(CacheUtils.get(p + "profile", Profile.class)).isEqualTo(new Profile("li", 3));
            CacheUtils.set(p + "text", "值", ttl);
            assertThat(CacheUtils.get(p + "text", String.class)).isEqualTo("值");
            assertThat(CacheUtils.get(p + "none", String.class)).isNull();

            assertThat(CacheUtils.setIfAbsent(p + "nx", "a", ttl)).isTrue();
            // The second SET NX finds the key and leaves "a" in place.
            assertThat(CacheUtils.setIfAbsent(p + "nx", "b", ttl)).isFalse();
            // "b" does not match the stored JSON of "a", so nothing is deleted.
            assertThat(CacheUtils.compareAndDelete(p + "nx", "b")).isFalse();
            assertThat(CacheUtils.compareAndDelete(p + "nx", "a")).isTrue();
            assertThat(CacheUtils.exists(p + "nx")).isFalse();

            assertThat(CacheUtils.expire(p + "text", Duration.ofMillis(300))).isTrue();
            // Awaitility polls until the 300 ms expiry removes the key.
            Awaitility.await().until(() -> !CacheUtils.exists(p + "text"));
            assertThat(CacheUtils.increment(p + "n", 5)).isEqualTo(5);
            assertThat(CacheUtils.increment(p + "n", 2)).isEqualTo(7);
            // INCRBY stored the bare number 7, which get converts to Long.
            assertThat(CacheUtils.get(p + "n", Long.class)).isEqualTo(7L);
            assertThat(CacheUtils.delete(p + "n")).isTrue();
            // Only the profile key exists, so the batch delete reports 1.
            assertThat(CacheUtils.delete(List.of(p + "profile", p + "none"))).isEqualTo(1);

            AtomicInteger loads = new AtomicInteger();
            // In the first round the loaders run (counter 1, then 2); in the second both keys hit
            // Redis, so the count stays 2.
            for (int i = 0; i < 2; i++) {
                assertThat(CacheUtils.getOrLoad(p + "typed", Profile.class, () -> new Profile("t", loads.incrementAndGet()), ttl))
                        .isEqualTo(new Profile("t", 1));
                assertThat(CacheUtils.getOrLoad(p + "untyped", () -> new Profile("u", loads.incrementAndGet()), ttl))
                        .isEqualTo(new Profile("u", 2));
            }
            assertThat(loads).hasValue(2);
            CacheUtils.delete(List.of(p + "typed", p + "untyped"));
        });
    }

    @Test
    void finalTypesKeepTheirType() {
        String p = "test:" + UUID.randomUUID() + ":";
        Duration ttl = Duration.ofMinutes(1);
        // The shared-key check reads through b's MultiLevelCacheService, whose local map is empty,
        // so its value must come from the Redis entry a wrote.
        runner.run(a -> runner.run(b -> {
            CacheService cache = a.getBean(CacheService.class);
            cache.set(p + "list", List.of(new Profile("a", 1), new Profile("b", 2)));
            // List.of is a final JDK type; it reads back as a List with the Profile elements
            // restored.
            assertThat(cache.get(p + "list", List.class)).containsExactly(new Profile("a", 1), new Profile("b", 2));
            for (int i = 0; i < 2; i++) {
                // The untyped getOrLoad returns a Point in both rounds: first from the loader,
                // then from the stored type id.
                Point point = cache.getOrLoad(p + "record", () -> new Point("r", 1), ttl);
                assertThat(point).isEqualTo(new Point("r", 1));
                // On the second round 42L must come back as a Long, not an Integer, which the root
                // type id ensures.
                Long number = cache.getOrLoad(p + "long", () -> 42L, ttl);
                assertThat(number).isEqualTo(42L);
            }
            assertThat(cache.get(p + "record", Point.class)).isEqualTo(new Point("r", 1));
            a.getBean(MultiLevelCacheService.class).getOrLoad(p + "shared", List.class, () -> List.of("x", "y"), ttl);
            // b's loader returns an empty list, so getting [x, y] shows the value came from Redis.
            assertThat(b.getBean(MultiLevelCacheService.class).getOrLoad(p + "shared", List.class, List::of, ttl))
                    .containsExactly("x", "y");
            cache.delete(List.of(p + "list", p + "record", p + "long", p + "shared"));
        }));
    }

    @Test
    void evictReachesOtherInstances() {
        String key = "test:" + UUID.randomUUID();
        Duration ttl = Duration.ofMinutes(1);
        runner.run(a -> runner.run(b -> {
            MultiLevelCacheService first = a.getBean(MultiLevelCacheService.class);
            MultiLevelCacheService second = b.getBean(MultiLevelCacheService.class);
            assertThat(first.getInstanceId()).isNotEqualTo(second.getInstanceId());
            AtomicInteger loads = new AtomicInteger();
            assertThat(first.getOrLoad(key, Integer.class, loads::incrementAndGet, ttl)).isEqualTo(1);
            // second finds 1 in Redis, so the loader has still run only once.
            assertThat(second.getOrLoad(key, Integer.class, loads::incrementAndGet, ttl)).isEqualTo(1);
            first.evict(key);
            // Polled because the invalidation message reaches b asynchronously; once b's local
            // entry is gone it also misses Redis, which evict emptied, and loads 2.
            Awaitility.await().until(() -> second.getOrLoad(key, Integer.class, loads::incrementAndGet, ttl) == 2);
            // first already dropped its own local entry in evict and now finds 2 in Redis without
            // loading.
            assertThat(first.getOrLoad(key, Integer.class, loads::incrementAndGet, ttl)).isEqualTo(2);
            first.evict(key);
        }));
    }
}
