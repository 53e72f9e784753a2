/*
 * Normalises the request-id header on every gateway request and echoes the final value on the
 * response. Because it runs first, every later filter reads the normalised id.
 */
package cn.renveren.starter.gateway.filter;

import cn.renveren.starter.core.util.RequestIdUtils;

import org.springframework.cloud.gateway.filter.GatewayFilterChain;
import org.springframework.cloud.gateway.filter.GlobalFilter;
import org.springframework.core.Ordered;
import org.springframework.http.server.reactive.ServerHttpRequest;
import org.springframework.web.server.ServerWebExchange;

import reactor.core.publisher.Mono;

/**
 * 全局请求 ID 过滤器：读取请求头中的请求 ID，经清洗（缺失或非法时生成新值）后写回请求头，
 * 并同步设置到响应的同名头。
 */
public class RequestIdGlobalFilter implements GlobalFilter, Ordered {

    private final String requestIdHeader;

    public RequestIdGlobalFilter(String requestIdHeader) {
        this.requestIdHeader = requestIdHeader;
    }

    @Override
    public Mono<Void> filter(ServerWebExchange exchange, GatewayFilterChain chain) {
        String finalId = RequestIdUtils.sanitizeOrGenerate(
                exchange.getRequest().getHeaders().getFirst(requestIdHeader));
        // The request is immutable, so a mutated copy carries the header, overriding any value the
        // client sent.
        ServerHttpRequest mutated = exchange.getRequest().mutate().header(requestIdHeader, finalId).build();
        // The response header is set before the chain runs, so it is present even when a later
        // filter short-circuits the request.
        exchange.getResponse().getHeaders().set(requestIdHeader, finalId);
        return chain.filter(exchange.mutate().request(mutated).build());
    }

    @Override
    public int getOrder() {
        // 最先执行，后续过滤器拿到的都是清洗后的请求 ID
        return Ordered.HIGHEST_PRECEDENCE;
    }
}
