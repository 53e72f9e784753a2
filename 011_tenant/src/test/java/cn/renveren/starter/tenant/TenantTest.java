/*
 * Checks the tenant auto-configuration and moving a tenant between threads.
 * providerFollowsIdentity confirms three cases: with renveren.tenant.enabled=true the default
 * provider reads the tenant from IdentityContext, a TenantProvider bean the application defines is
 * the one used, and no provider exists when the property is unset. tenantCrossesThreads carries a
 * tenant id to a pool thread, first by hand with TenantContextPropagator and then through
 * Micrometer context snapshots. After each test both thread-local contexts are cleared, so values
 * cannot leak into the next test on the same thread.
 */
package cn.renveren.starter.tenant;

import static org.assertj.core.api.Assertions.assertThat;

import cn.renveren.starter.security.identity.IdentityContext;
import cn.renveren.starter.tenant.autoconfigure.IdentityTenantAutoConfiguration;
import cn.renveren.starter.tenant.autoconfigure.TenantAutoConfiguration;
import cn.renveren.starter.tenant.core.TenantContext;
import cn.renveren.starter.tenant.core.TenantContextPropagator;
import cn.renveren.starter.tenant.core.TenantProvider;
import cn.renveren.starter.tenant.provider.IdentityTenantProvider;

import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicReference;

import io.micrometer.context.ContextSnapshotFactory;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.boot.autoconfigure.AutoConfigurations;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;

class TenantTest {

    private final ApplicationContextRunner runner = new ApplicationContextRunner()
            .withConfiguration(AutoConfigurations.of(IdentityTenantAutoConfiguration.class, TenantAutoConfiguration.class));

    @AfterEach
    void clear() {
        TenantContext.clear();
        IdentityContext.clear();
    }

    @Test
    void providerFollowsIdentity() {
        runner.withPropertyValues("renveren.tenant.enabled=true").run(ctx -> {
            TenantProvider provider = ctx.getBean(TenantProvider.class);
            assertThat(provider).isInstanceOf(IdentityTenantProvider.class);
            IdentityContext.setTenantId(7L);
            assertThat(provider.getCurrentTenantId()).contains(7L);
            IdentityContext.clear();
            // Once the identity is cleared the provider returns empty, showing it keeps no tenant
            // of its own.
            assertThat(provider.getCurrentTenantId()).isEmpty();
        });
        runner.withPropertyValues("renveren.tenant.enabled=true")
                .withBean(TenantProvider.class, () -> () -> Optional.of(1L))
                .run(ctx -> assertThat(ctx.getBean(TenantProvider.class).getCurrentTenantId()).contains(1L));
        // Without the property, neither configuration registers a TenantProvider.
        runner.run(ctx -> assertThat(ctx).doesNotHaveBean(TenantProvider.class));
    }

    @Test
    void tenantCrossesThreads() throws Exception {
        ExecutorService pool = Executors.newSingleThreadExecutor();
        try {
            TenantContext.setTenantId(5L);
            TenantContextPropagator propagator = new TenantContextPropagator();
            TenantContext.ContextSnapshot snapshot = propagator.capture();
            assertThat(pool.submit(() -> {
                propagator.restore(snapshot);
                return TenantContext.getTenantId();
            }).get()).isEqualTo(5L);
            // Clears the single worker thread so the next check starts from no tenant.
            pool.submit(TenantContext::clear).get();

            AtomicReference<Long> seen = new AtomicReference<>();
            // No propagator is passed here, so the tenant reaching the task shows that captureAll
            // picks up TenantContext by itself.
            Runnable task = ContextSnapshotFactory.builder().build().captureAll()
                    .wrap(() -> seen.set(TenantContext.getTenantId()));
            CompletableFuture.runAsync(task, pool).get();
            assertThat(seen.get()).isEqualTo(5L);
            // After the wrapped task, the worker's tenant is null again, so wrap restores the
            // thread's previous state.
            assertThat(pool.submit(TenantContext::getTenantId).get()).isNull();
        } finally {
            pool.shutdown();
        }
    }
}
