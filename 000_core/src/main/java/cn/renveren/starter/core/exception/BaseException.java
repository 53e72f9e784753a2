/*
 * Runtime exception carrying an integer error code beside its message, built from a raw code or
 * from a GlobalErrorCode constant.
 */
package cn.renveren.starter.core.exception;

/**
 * 带错误码的运行时异常基类。
 */
public class BaseException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private final int code;

    public BaseException(int code, String message) {
        super(message);
        this.code = code;
    }

    public BaseException(GlobalErrorCode errorCode, String message) {
        this(errorCode.getCode(), message);
    }

    /**
     * The message comes from the enum constant, not from the cause.
     */
    public BaseException(GlobalErrorCode errorCode, Throwable cause) {
        super(errorCode.getMessage(), cause);
        this.code = errorCode.getCode();
    }

    public int getCode() {
        return code;
    }
}
