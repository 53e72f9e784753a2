package cn.renveren.starter.tools.idempotent;

import cn.renveren.starter.core.exception.BaseException;

import java.io.Serial;

/**
 * 幂等控制异常，表示请求被判定为重复提交。
 * <p>
 * 作为 {@link BaseException} 的子类，携带 HTTP 状态码 409 Conflict。
 */
public class IdempotentException extends BaseException {

	@Serial
	private static final long serialVersionUID = 1L;

	/**
	 * 使用指定消息创建幂等异常。
	 *
	 * @param message 异常消息
	 */
	public IdempotentException(String message) {
		// Status 409 marks a duplicate submission, separate from the 429 used for rate limiting.
		super(409, message);
	}

}
