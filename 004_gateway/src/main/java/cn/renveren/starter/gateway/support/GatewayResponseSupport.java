/*
 * Static helper that builds the failure envelope the gateway writes by itself, with the 404 code
 * taken from one shared constant.
 */
package cn.renveren.starter.gateway.support;

import cn.renveren.starter.core.model.R;

/**
 * 网关直接写出的响应信封。
 */
public final class GatewayResponseSupport {

    /** 404 状态码。 */
    public static final int NOT_FOUND_CODE = 404;

    private GatewayResponseSupport() {
    }

    /**
     * 资源不存在（内部路径阻断时写出；文案不含引号，可直接拼入固定 JSON）。
     */
    public static R<Void> notFound() {
        return R.fail(NOT_FOUND_CODE, "资源不存在");
    }
}
