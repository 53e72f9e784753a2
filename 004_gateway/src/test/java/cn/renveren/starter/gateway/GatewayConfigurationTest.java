/*
 * Uses a reactive context runner to check how properties shape the gateway auto-configuration. It
 * covers custom patterns and a custom status for the internal-path filter, startup failure on a
 * bad pattern or status, switching each filter off, and a logged warning when auth is enabled
 * without a GatewayAuthProvider bean. The filter is exercised directly on mock exchanges, with no
 * running server.
 */
package cn.renveren.starter.gateway;

import static org.assertj.core.api.Assertions.assertThat;

import cn.renveren.starter.gateway.autoconfigure.GatewayAuthMissingProviderAutoConfiguration;
import cn.renveren.starter.gateway.autoconfigure.GatewayAutoConfiguration;
import cn.renveren.starter.gateway.filter.InternalPathBlockGlobalFilter;
import cn.renveren.starter.gateway.filter.RequestIdGlobalFilter;

import java.net.URI;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.boot.autoconfigure.AutoConfigurations;
import org.springframework.boot.jackson.autoconfigure.JacksonAutoConfiguration;
import org.springframework.boot.test.context.runner.ReactiveWebApplicationContextRunner;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.http.HttpMethod;
import org.springframework.mock.http.server.reactive.MockServerHttpRequest;
import org.springframework.mock.web.server.MockServerWebExchange;

import reactor.core.publisher.Mono;

@ExtendWith(OutputCaptureExtension.class)
class GatewayConfigurationTest {

    private final ReactiveWebApplicationContextRunner runner = new ReactiveWebApplicationContextRunner()
            .withConfiguration(AutoConfigurations.of(JacksonAutoConfiguration.class, GatewayAutoConfiguration.class,
                    GatewayAuthMissingProviderAutoConfiguration.class));

    /**
     * Runs the filter once against a mock GET whose URI is the context path plus the raw path,
     * with a chain that completes empty. A response with no status set means the filter let the
     * request through, so it is reported as 200.
     */
    private static int status(InternalPathBlockGlobalFilter filter, String contextPath, String rawPath) {
        MockServerWebExchange exchange = MockServerWebExchange.from(
                MockServerHttpRequest.method(HttpMethod.GET, URI.create(contextPath + rawPath)).contextPath(contextPath));
        filter.filter(exchange, ex -> Mono.empty()).block();
        return exchange.getResponse().getStatusCode() == null ? 200 : exchange.getResponse().getStatusCode().value();
    }

    @Test
    void propertiesShapeTheFilters(CapturedOutput output) {
        runner.withPropertyValues("renveren.gateway.internal-path-block.path-patterns=/admin/**",
                "renveren.gateway.internal-path-block.not-found-status=403").run(ctx -> {
                    InternalPathBlockGlobalFilter filter = ctx.getBean(InternalPathBlockGlobalFilter.class);
                    assertThat(status(filter, "", "/admin/users")).isEqualTo(403);
                    assertThat(status(filter, "/ctx", "/admin%2Fusers")).isEqualTo(403);
                    // /internal/x passes here although the end-to-end test sees /internal blocked
                    // by default, which shows that setting path-patterns replaces the default
                    // patterns rather than adding to them.
                    assertThat(status(filter, "", "/internal/x")).isEqualTo(200);
                });
        // A pattern with two ** segments must make context startup fail, and the reason is checked
        // anywhere in the stack trace.
        runner.withPropertyValues("renveren.gateway.internal-path-block.path-patterns=/a/**/b/**")
                .run(ctx -> assertThat(ctx).hasFailed().getFailure().hasStackTraceContaining("只允许出现一个 '**'"));
        // 600 is outside the HTTP status range, so the configured not-found status must be
        // rejected at startup.
        runner.withPropertyValues("renveren.gateway.internal-path-block.not-found-status=600")
                .run(ctx -> assertThat(ctx).hasFailed().getFailure().hasStackTraceContaining("不是有效的 HTTP 状态码"));
        runner.withPropertyValues("renveren.gateway.internal-path-block.enabled=false").run(ctx -> {
            assertThat(ctx).doesNotHaveBean(InternalPathBlockGlobalFilter.class);
            assertThat(ctx).hasSingleBean(RequestIdGlobalFilter.class);
        });
        runner.withPropertyValues("renveren.gateway.enabled=false")
                .run(ctx -> assertThat(ctx).doesNotHaveBean(RequestIdGlobalFilter.class));
        // Output is captured over the whole test method. No run before this point may have logged
        // about GatewayAuthProvider, and after the auth-enabled run the warning must appear while
        // the context still starts.
        assertThat(output).doesNotContain("GatewayAuthProvider");
        runner.withPropertyValues("renveren.gateway.auth.enabled=true").run(ctx -> assertThat(ctx).hasNotFailed());
        assertThat(output).contains("但容器中没有 GatewayAuthProvider");
    }
}
