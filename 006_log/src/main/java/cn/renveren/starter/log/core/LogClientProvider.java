package cn.renveren.starter.log.core;

import java.util.Optional;

/**
 * 当前请求调用端识别 SPI
 * <p>
 * 返回请求属于哪个调用端、以什么方式鉴权。
 */
public interface LogClientProvider {

    /**
     * Returns empty when the current request belongs to no identified calling client.
     */
    Optional<LogClientInfo> getCurrentClient();

    /**
     * @param clientId   调用端 ID
     * @param clientType 调用端类型
     * @param authType   认证方式
     */
    record LogClientInfo(String clientId, String clientType, String authType) {}
}
