package cn.renveren.starter.gateway.auth;

/**
 * 网关鉴权结果，由 {@link GatewayAuthProvider} 返回。
 */
public class GatewayAuthResult {
}
