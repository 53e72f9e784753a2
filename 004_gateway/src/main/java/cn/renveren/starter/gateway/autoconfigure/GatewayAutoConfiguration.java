/*
 * Registers two gateway global filters for a reactive web application that has Spring Cloud
 * Gateway on the classpath. The whole class is skipped only when renveren.gateway.enabled is set
 * to something other than true. The request-ID filter is created unless the host already defines
 * one. The internal-path filter also has its own enabled switch under the
 * InternalPathBlockProperties prefix, and it receives the bound properties plus the Jackson
 * ObjectMapper used to write its response body.
 */
package cn.renveren.starter.gateway.autoconfigure;

import cn.renveren.starter.core.util.RequestIdUtils;
import cn.renveren.starter.gateway.filter.InternalPathBlockGlobalFilter;
import cn.renveren.starter.gateway.filter.InternalPathBlockProperties;
import cn.renveren.starter.gateway.filter.RequestIdGlobalFilter;

import org.springframework.boot.autoconfigure.AutoConfiguration;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.autoconfigure.condition.ConditionalOnWebApplication;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.cloud.gateway.filter.GlobalFilter;
import org.springframework.context.annotation.Bean;

import tools.jackson.databind.ObjectMapper;

/**
 * 网关自动配置（{@code renveren.gateway.enabled} 缺省视为开启）：请求 ID 过滤器与内部路径阻断过滤器。
 */
@AutoConfiguration
@ConditionalOnClass(GlobalFilter.class)
@ConditionalOnWebApplication(type = ConditionalOnWebApplication.Type.REACTIVE)
@ConditionalOnProperty(prefix = "renveren.gateway", name = "enabled", havingValue = "true", matchIfMissing = true)
@EnableConfigurationProperties(InternalPathBlockProperties.class)
public class GatewayAutoConfiguration {

    /**
     * The header name comes from the core RequestIdUtils constant, so the gateway reads and writes
     * the same header as the rest of the starter.
     */
    @Bean
    @ConditionalOnMissingBean
    public RequestIdGlobalFilter requestIdGlobalFilter() {
        return new RequestIdGlobalFilter(RequestIdUtils.HEADER);
    }

    /**
     * This bean needs an ObjectMapper bean to exist, which is why the configuration test adds
     * JacksonAutoConfiguration to its runner. Setting the block switch to false removes only this
     * filter and leaves the request-ID filter in place.
     */
    @Bean
    @ConditionalOnMissingBean
    @ConditionalOnProperty(prefix = InternalPathBlockProperties.PREFIX, name = "enabled", havingValue = "true",
            matchIfMissing = true)
    public InternalPathBlockGlobalFilter internalPathBlockGlobalFilter(InternalPathBlockProperties properties,
                                                                       ObjectMapper objectMapper) {
        return new InternalPathBlockGlobalFilter(properties, objectMapper);
    }
}
