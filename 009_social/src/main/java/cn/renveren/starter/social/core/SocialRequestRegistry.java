/*
 * Stores AuthRequest instances keyed by source name, added through register and read back through
 * require, remove or sources.
 */
package cn.renveren.starter.social.core;

import java.util.Set;

import me.zhyd.oauth.request.AuthRequest;

import org.jspecify.annotations.Nullable;

/**
 * 社交请求注册中心
 */
public interface SocialRequestRegistry {

    void register(String source, AuthRequest request);

    /**
     * Marked nullable, so callers must handle a source that holds no request.
     */
    @Nullable
    AuthRequest remove(String source);

    AuthRequest require(String source);

    Set<String> sources();

}
