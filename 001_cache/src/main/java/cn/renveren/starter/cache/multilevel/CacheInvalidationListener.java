/*
 * Parses Redis pub/sub invalidation messages shaped as a decimal id length, a colon, the sender's
 * instance id, then the cache key. It passes the key to the cache service's invalidateLocalOnly
 * unless the sender id equals this listener's own instanceId. Malformed bodies are dropped
 * silently.
 */
package cn.renveren.starter.cache.multilevel;

import java.nio.charset.StandardCharsets;

import org.jspecify.annotations.Nullable;
import org.springframework.data.redis.connection.Message;
import org.springframework.data.redis.connection.MessageListener;

/**
 * 缓存清除订阅监听器。
 *
 * <p>使用 {@code {instanceId}} 标识来源，自己发出的消息不需要再清本机 L1。
 */
public class CacheInvalidationListener implements MessageListener {

    private static final char LENGTH_SEPARATOR = ':';

    private final MultiLevelCacheService cacheService;
    private final String instanceId;

    public CacheInvalidationListener(MultiLevelCacheService cacheService, String instanceId) {
        this.cacheService = cacheService;
        this.instanceId = instanceId;
    }

    @Override
    public void onMessage(Message message, byte @Nullable [] pattern) {
        String body = new String(message.getBody(), StandardCharsets.UTF_8);

        int sep = body.indexOf(LENGTH_SEPARATOR);
        if (sep <= 0) {
            return;
        }

        int idLength;
        try {
            idLength = Integer.parseInt(body.substring(0, sep));
        } catch (NumberFormatException e) {
            return;
        }
        int idStart = sep + 1;
        // Example: the body "3:abcuser:1" gives sep 1, idLength 3, id "abc" and key "user:1". A
        // colon inside the key is kept, because only the first colon is searched for. A length of
        // zero or one that runs past the body stops here, while an empty key is still passed on.
        if (idLength <= 0 || idStart + idLength > body.length()) {
            return;
        }

        String fromInstance = body.substring(idStart, idStart + idLength);
        String key = body.substring(idStart + idLength);

        if (instanceId.equals(fromInstance)) {
            return;
        }

        cacheService.invalidateLocalOnly(key);
    }
}
