/*
 * Social-login error that always passes status 400 and the given message to BaseException.
 */
package cn.renveren.starter.social.core;

import cn.renveren.starter.core.exception.BaseException;

public class SocialException extends BaseException {

    private static final long serialVersionUID = 1L;

    public SocialException(String message) {
        super(400, message);
    }

}
