package cn.renveren.starter.tenant.autoconfigure;

import cn.renveren.starter.security.identity.IdentityContext;
import cn.renveren.starter.tenant.core.TenantProvider;
import cn.renveren.starter.tenant.provider.IdentityTenantProvider;

import org.springframework.boot.autoconfigure.AutoConfiguration;
import org.springframework.boot.autoconfigure.AutoConfigureBefore;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;

/**
 * Identity Tenant 自动配置
 * <p>
 * 当 renveren-starter-security 存在且 renveren.tenant.enabled=true 时启用
 */
@AutoConfiguration
@AutoConfigureBefore(TenantAutoConfiguration.class)
@ConditionalOnClass(IdentityContext.class)
@ConditionalOnProperty(prefix = "renveren.tenant", name = "enabled", havingValue = "true")
public class IdentityTenantAutoConfiguration {

    /**
     * Identity 租户提供者
     */
    @Bean
    @ConditionalOnMissingBean(TenantProvider.class)
    public IdentityTenantProvider identityTenantProvider() {
        // Built only when no other TenantProvider bean exists, so an application-defined provider
        // wins. It also requires IdentityContext on the classpath and renveren.tenant.enabled set to
        // true, and is registered before TenantAutoConfiguration runs.
        return new IdentityTenantProvider();
    }
}
