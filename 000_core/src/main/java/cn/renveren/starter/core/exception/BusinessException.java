/*
 * Business exception whose code and message both come from one GlobalErrorCode constant.
 */
package cn.renveren.starter.core.exception;

/**
 * 业务异常。
 */
public class BusinessException extends BaseException {

    private static final long serialVersionUID = 1L;

    public BusinessException(GlobalErrorCode errorCode) {
        super(errorCode, errorCode.getMessage());
    }
}
