/*
 * Storage failures, always reported under the core internal-error code, with or without an
 * underlying cause.
 */
package cn.renveren.starter.storage.exception;

import cn.renveren.starter.core.exception.BaseException;
import cn.renveren.starter.core.exception.GlobalErrorCode;

/**
 * 存储异常
 */
public class StorageException extends BaseException {

    private static final long serialVersionUID = 1L;

    public StorageException(String message) {
        super(GlobalErrorCode.INTERNAL_ERROR, message);
    }

    public StorageException(String message, Throwable cause) {
        super(GlobalErrorCode.INTERNAL_ERROR, message);
        // The cause is attached here because the base constructor used accepts only a code and a
        // message.
        initCause(cause);
    }
}
