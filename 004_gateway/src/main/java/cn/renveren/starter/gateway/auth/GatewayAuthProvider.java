package cn.renveren.starter.gateway.auth;

import org.springframework.web.server.ServerWebExchange;

import reactor.core.publisher.Mono;

/**
 * 网关鉴权提供者（可插拔），由使用方实现并注册为 Bean。
 */
public interface GatewayAuthProvider {

    /**
     * 对请求执行鉴权。
     *
     * @param exchange 当前请求上下文
     * @return 鉴权结果
     */
    Mono<GatewayAuthResult> authenticate(ServerWebExchange exchange);
}
