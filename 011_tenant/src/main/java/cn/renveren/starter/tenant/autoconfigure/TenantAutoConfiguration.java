package cn.renveren.starter.tenant.autoconfigure;

import org.springframework.boot.autoconfigure.AutoConfiguration;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;

/**
 * 租户自动配置：{@code renveren.tenant.enabled=true} 时启用；
 * {@link IdentityTenantAutoConfiguration} 排在它之前提供租户来源。
 */
@AutoConfiguration
@ConditionalOnProperty(prefix = "renveren.tenant", name = "enabled", havingValue = "true")
public class TenantAutoConfiguration {
}
