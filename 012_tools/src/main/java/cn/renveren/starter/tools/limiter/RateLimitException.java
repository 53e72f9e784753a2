/*
 * Signals that a request went over its rate threshold, passing status 429 and the caller's message
 * to BaseException.
 */
package cn.renveren.starter.tools.limiter;

import cn.renveren.starter.core.exception.BaseException;

import java.io.Serial;

/**
 * 限流异常：当请求被判定为超过阈值时抛出
 */
public class RateLimitException extends BaseException {

	@Serial
	private static final long serialVersionUID = 1L;

	/**
	 * 创建限流异常（HTTP 429）。
	 *
	 * @param message 异常消息
	 */
	public RateLimitException(String message) {
		super(429, message);
	}

}
