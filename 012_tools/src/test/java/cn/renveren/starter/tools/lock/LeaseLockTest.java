/*
 * Tests a lease lock. LeaseLockGuard asks a LeaseLockService for a lease, runs the task only when
 * it gets one, and hands renewal callbacks to a scheduler. It records skipped runs and failed
 * renewals as counters tagged by task. Auto-configuration uses LeaseLockServiceImpl both with and
 * without StringRedisTemplate on the classpath, uses the no-op service when disabled, and fails
 * startup on bad properties. The Redis store, the in-memory lock and the renewal scheduler are
 * also tested directly, the Redis cases against a live server.
 */
package cn.renveren.starter.tools.lock;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import cn.renveren.starter.tools.autoconfigure.LeaseLockAutoConfiguration;
import cn.renveren.starter.tools.idempotent.RedisIdempotentStore;

import io.micrometer.core.instrument.MeterRegistry;
import io.micrometer.core.instrument.simple.SimpleMeterRegistry;

import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.boot.autoconfigure.AutoConfigurations;
import org.springframework.boot.data.redis.autoconfigure.DataRedisAutoConfiguration;
import org.springframework.boot.test.context.FilteredClassLoader;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;
import org.springframework.data.redis.core.StringRedisTemplate;

class LeaseLockTest {

    /** A clock the test moves by hand. */
    static final class TestClock extends Clock {
        /**
         * Starts 1 000 ms after the epoch; tests move time by adding to it.
         */
        long millis = 1_000;

        @Override
        public ZoneId getZone() {
            return ZoneOffset.UTC;
        }

        @Override
        public Clock withZone(ZoneId zone) {
            // Returning itself keeps any zoned view tied to the same hand-moved millis.
            return this;
        }

        @Override
        public Instant instant() {
            return Instant.ofEpochMilli(millis);
        }
    }

    /**
     * Each run builds a fresh context from only the Redis and lease-lock auto-configurations.
     */
    private final ApplicationContextRunner runner = new ApplicationContextRunner()
            .withConfiguration(AutoConfigurations.of(DataRedisAutoConfiguration.class, LeaseLockAutoConfiguration.class));

    /**
     * Random keys keep runs from colliding with leftover keys in a shared Redis.
     */
    private static String unique() {
        return "test-" + UUID.randomUUID();
    }

    @Test
    void redisGuardsRunTheTaskOnce() {
        String job = unique();
        // Two separate contexts act as two application instances sharing Redis; only the first has
        // a meter registry. Inside the first task the second instance is refused, and so is a
        // nested call on the first instance, so the lock is not reentrant.
        runner.withBean(SimpleMeterRegistry.class).run(first -> runner.run(second -> {
            assertThat(first.getBean(LeaseLockService.class)).isInstanceOf(LeaseLockServiceImpl.class);
            List<String> ran = new ArrayList<>();
            boolean executed = first.getBean(LeaseLockGuard.class).runExclusively(job, () -> {
                ran.add("first");
                assertThat(second.getBean(LeaseLockGuard.class).runExclusively(job, () -> ran.add("second"))).isFalse();
                assertThat(first.getBean(LeaseLockGuard.class).runExclusively(job, () -> ran.add("again"))).isFalse();
            });
            assertThat(executed).isTrue();
            assertThat(ran).containsExactly("first");
            // That nested refusal in the first context is the one skip counted for this task.
            assertThat(first.getBean(MeterRegistry.class).get("renveren.lock.skipped").tag("task", job).counter().count())
                    .isEqualTo(1.0);
            // Once the first task returns, its lease is released and the other instance can run.
            assertThat(second.getBean(LeaseLockGuard.class).runExclusively(job, () -> ran.add("later"))).isTrue();
        }));
    }

    @Test
    void backendSelectionAndStartupChecks() {
        // With StringRedisTemplate hidden, a second acquire of the same key returns null while the
        // first lease is still held.
        runner.withClassLoader(new FilteredClassLoader(StringRedisTemplate.class)).run(ctx -> {
            LeaseLockService service = ctx.getBean(LeaseLockService.class);
            assertThat(service).isInstanceOf(LeaseLockServiceImpl.class);
            assertThat(service.tryAcquire("k")).isNotNull();
            assertThat(service.tryAcquire("k")).isNull();
        });
        runner.withPropertyValues("renveren.lock.enabled=false")
                .run(ctx -> assertThat(ctx.getBean(LeaseLockService.class)).isInstanceOf(NoopLeaseLockService.class));
        // A renew interval equal to the ttl is rejected; it must be strictly smaller.
        runner.withPropertyValues("renveren.lock.ttl=10s", "renveren.lock.renew-interval=10s")
                .run(ctx -> assertThat(ctx).hasFailed().getFailure().hasStackTraceContaining("必须小于 ttl"));
        runner.withPropertyValues("renveren.lock.key-prefix= ")
                .run(ctx -> assertThat(ctx).hasFailed().getFailure().hasStackTraceContaining("key-prefix 不能为空"));
    }

    @Test
    void guardFailurePaths() {
        LeaseLockProperties properties = new LeaseLockProperties();
        SimpleMeterRegistry registry = new SimpleMeterRegistry();
        List<Runnable> renewals = new ArrayList<>();
        // Captures each renewal callback so the test can fire it by hand. The returned handle does
        // nothing on cancel.
        LeaseRenewalScheduler scheduler = (renewal, interval) -> {
            renewals.add(renewal);
            return () -> { };
        };
        // A backend whose every acquire throws.
        LeaseLockService broken = key -> {
            throw new IllegalStateException("down");
        };
        LeaseLockOutcome<String> outcome = new LeaseLockGuard(broken, scheduler, properties, registry)
                .callExclusively("a", () -> "done");
        // With default properties the guard fails open: the task still runs and "done" comes back
        // in the outcome.
        assertThat(outcome).isEqualTo(new LeaseLockOutcome<>(true, true, "done"));
        // With fail-open off, the backend exception propagates unchanged.
        properties.setFailOpen(false);
        assertThatThrownBy(() -> new LeaseLockGuard(broken, scheduler, properties).runExclusively("a", () -> { }))
                .hasMessage("down");

        LeaseLockService memory = LeaseLockServiceImpl.inMemory(properties);
        assertThatThrownBy(() -> new LeaseLockGuard(memory, scheduler, properties).runExclusively("b", () -> {
            throw new IllegalArgumentException("task");
        })).hasMessage("task");
        // The key can be taken again after the task threw, so the guard released the lease on
        // failure. It also shows the guard prefixes task names with keyPrefix.
        assertThat(memory.tryAcquire(properties.getKeyPrefix() + "b")).isNotNull();

        // A lease released before use makes the captured renewal fail when it is fired inside the
        // task. That adds one renew.failed count tagged "c".
        LockLease lost = memory.tryAcquire("lost");
        lost.release();
        new LeaseLockGuard(key -> lost, scheduler, properties, registry).runExclusively("c", () -> renewals.get(renewals.size() - 1).run());
        assertThat(registry.get("renveren.lock.renew.failed").tag("task", "c").counter().count()).isEqualTo(1.0);
    }

    @Test
    void redisStoreTakesOverExpiredLeases() {
        runner.run(ctx -> {
            RedisLeaseLockStore store = new RedisLeaseLockStore(ctx.getBean(StringRedisTemplate.class));
            String key = unique();
            // The third argument acts as the current time. A 60 000 ms lease taken at 2 000
            // refuses b at 2 500, but at 62 000 (2 000 + 60 000) it has expired and b takes it
            // over.
            assertThat(store.tryLock(key, "a", 2_000, 1_000, 60_000)).isTrue();
            assertThat(store.tryLock(key, "b", 2_500, 1_500, 60_000)).isFalse();
            assertThat(store.tryLock(key, "b", 62_000, 2_000, 60_000)).isTrue();
            // After the takeover, the old owner can neither renew nor unlock; only b can.
            assertThat(store.renew(key, "a", 70_000, 60_000)).isFalse();
            assertThat(store.unlock(key, "a")).isFalse();
            assertThat(store.renew(key, "b", 70_000, 60_000)).isTrue();
            assertThat(store.unlock(key, "b")).isTrue();

            RedisIdempotentStore idempotent = new RedisIdempotentStore(ctx.getBean(StringRedisTemplate.class));
            String submit = unique();
            // A second acquire within the 5 s ttl is refused until release. The final release
            // removes the key so reruns start empty.
            assertThat(idempotent.tryAcquire(submit, Duration.ofSeconds(5))).isTrue();
            assertThat(idempotent.tryAcquire(submit, Duration.ofSeconds(5))).isFalse();
            idempotent.release(submit);
            assertThat(idempotent.tryAcquire(submit, Duration.ofSeconds(5))).isTrue();
            idempotent.release(submit);
        });
    }

    @Test
    void inMemoryLockServiceAndSchedulers() {
        TestClock clock = new TestClock();
        InMemoryLockService locks = new InMemoryLockService(clock);
        Duration ttl = Duration.ofSeconds(5);
        // Only the owner may renew or unlock. At 1 000 a 5 s lease runs to 6 000; at exactly 6 000
        // renew fails and b can lock, so a lease counts as expired at acquire time plus ttl.
        assertThat(locks.tryLock("k", "a", ttl)).isTrue();
        assertThat(locks.tryLock("k", "b", ttl)).isFalse();
        assertThat(locks.renew("k", "b", ttl)).isFalse();
        assertThat(locks.unlock("k", "b")).isFalse();
        assertThat(locks.renew("k", "a", ttl)).isTrue();
        clock.millis += 5_000;
        assertThat(locks.renew("k", "a", ttl)).isFalse();
        assertThat(locks.tryLock("k", "b", ttl)).isTrue();
        assertThat(locks.unlock("k", "b")).isTrue();

        ScheduledLockRenewalScheduler scheduled = new ScheduledLockRenewalScheduler();
        LockRenewalScheduler scheduler = scheduled;
        // A zero interval is rejected.
        assertThatThrownBy(() -> scheduler.schedule(() -> { }, Duration.ZERO)).isInstanceOf(IllegalArgumentException.class);
        // One registration stays live and one is cancelled, so one is counted. destroy then
        // cancels the rest, leaving zero.
        scheduler.schedule(() -> { }, Duration.ofHours(1));
        scheduler.schedule(() -> { }, Duration.ofHours(1)).cancel();
        assertThat(scheduled.activeRegistrations()).isEqualTo(1);
        scheduled.destroy();
        assertThat(scheduled.activeRegistrations()).isZero();
    }
}
