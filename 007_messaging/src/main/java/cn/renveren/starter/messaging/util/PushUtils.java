/*
 * Gives static code a way to send push events and check online presence. Every method forwards to
 * a PushService bean, which is resolved through SpringUtils on first use and then kept in a
 * volatile static field.
 */
package cn.renveren.starter.messaging.util;

import cn.renveren.starter.core.util.SpringUtils;
import cn.renveren.starter.messaging.push.PushEvent;
import cn.renveren.starter.messaging.push.PushService;

import org.jspecify.annotations.Nullable;

/**
 * {@link PushService} 的静态门面，基于 {@link SpringUtils} 做惰性取值。
 */
public final class PushUtils {

    private static volatile @Nullable PushService service;

    private PushUtils() {
    }

    /**
     * Double-checked locking on the PushService class monitor means only the first callers take
     * the lock. After the field is set, the volatile read returns the cached bean. A failed lookup
     * leaves the field null.
     */
    private static PushService service() {
        PushService current = service;
        if (current == null) {
            synchronized (PushService.class) {
                current = service;
                if (current == null) {
                    current = SpringUtils.getBean(PushService.class);
                    service = current;
                }
            }
        }
        return current;
    }

    public static void sendToUser(String userId, String event, Object data) {
        service().sendToUser(userId, event, data);
    }

    public static void sendToUser(String userId, PushEvent event) {
        service().sendToUser(userId, event);
    }

    public static void broadcast(String event, Object data) {
        service().broadcast(event, data);
    }

    public static void broadcast(PushEvent event) {
        service().broadcast(event);
    }

    /**
     * This asks the PushService bean each time, so the answer is never cached here.
     */
    public static boolean isOnline(String userId) {
        return service().isOnline(userId);
    }

    public static int onlineCount() {
        return service().onlineCount();
    }
}
