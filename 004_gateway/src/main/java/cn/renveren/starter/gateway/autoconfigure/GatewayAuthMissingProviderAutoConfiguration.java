/*
 * Logs a startup warning when gateway auth is switched on but no GatewayAuthProvider bean exists.
 * The check runs in the constructor, so it fires once when this auto-configuration is
 * instantiated; the class registers no beans of its own.
 */
package cn.renveren.starter.gateway.autoconfigure;

import cn.renveren.starter.gateway.auth.GatewayAuthProvider;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.boot.autoconfigure.AutoConfiguration;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperties;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.autoconfigure.condition.ConditionalOnWebApplication;
import org.springframework.cloud.gateway.filter.GlobalFilter;

/**
 * 网关鉴权缺少提供者时的启动期提示。
 *
 * <p>仅在 {@code renveren.gateway.auth.enabled=true} 且容器中没有 {@link GatewayAuthProvider} 时输出 WARN：
 * 此时网关鉴权过滤器不会注册，请求不经统一认证直接转发。</p>
 */
@AutoConfiguration
@ConditionalOnClass(GlobalFilter.class)
@ConditionalOnWebApplication(type = ConditionalOnWebApplication.Type.REACTIVE)
@ConditionalOnProperties({
        // A missing renveren.gateway.enabled counts as true, while renveren.gateway.auth.enabled
        // must be set to true explicitly; both conditions must hold.
        @ConditionalOnProperty(prefix = "renveren.gateway", name = "enabled", havingValue = "true", matchIfMissing = true),
        @ConditionalOnProperty(prefix = "renveren.gateway.auth", name = "enabled", havingValue = "true")
})
public class GatewayAuthMissingProviderAutoConfiguration {

    private static final Logger log = LoggerFactory.getLogger(GatewayAuthMissingProviderAutoConfiguration.class);

    // ObjectProvider lets the constructor probe for the provider without failing startup when none
    // is defined; getIfAvailable returns null in that case.
    GatewayAuthMissingProviderAutoConfiguration(ObjectProvider<GatewayAuthProvider> authProvider) {
        if (authProvider.getIfAvailable() == null) {
            log.warn("[renveren-starter] 已开启 renveren.gateway.auth.enabled=true，"
                    + "但容器中没有 GatewayAuthProvider，网关鉴权过滤器不会注册"
                    + "（请求将不经统一认证直接转发）；请提供 GatewayAuthProvider Bean。");
        }
    }
}
