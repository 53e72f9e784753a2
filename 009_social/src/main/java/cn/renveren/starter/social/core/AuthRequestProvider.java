/*
 * Supplies an AuthRequest along with the source name it serves.
 */
package cn.renveren.starter.social.core;

import me.zhyd.oauth.request.AuthRequest;

public interface AuthRequestProvider {
    String getSource();

    AuthRequest getAuthRequest();
}
