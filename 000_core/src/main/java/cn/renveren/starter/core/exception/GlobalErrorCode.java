/*
 * Fixed error codes, each pairing a numeric code with a default message that BaseException and
 * BusinessException read through the getters.
 */
package cn.renveren.starter.core.exception;

/**
 * 全局错误码。
 */
public enum GlobalErrorCode {

    UNAUTHORIZED(401, "未认证"),
    INTERNAL_ERROR(500, "服务内部错误");

    private final int code;
    private final String message;

    GlobalErrorCode(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
