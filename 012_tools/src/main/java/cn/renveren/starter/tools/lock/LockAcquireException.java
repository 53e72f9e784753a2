/*
 * Lock acquisition failure carrying status code 429 and the given message through BaseException.
 */
package cn.renveren.starter.tools.lock;

import cn.renveren.starter.core.exception.BaseException;

/**
 * 加锁失败异常，状态码 429。
 */
public class LockAcquireException extends BaseException {

    private static final long serialVersionUID = 1L;

    public LockAcquireException(String message) {
        super(429, message);
    }
}
