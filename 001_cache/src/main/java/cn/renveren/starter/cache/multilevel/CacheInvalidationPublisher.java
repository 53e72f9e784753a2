/*
 * Extension point that receives a whole cache invalidation message as one string.
 */
package cn.renveren.starter.cache.multilevel;

/**
 * 缓存清除事件发布器扩展点。
 */
public interface CacheInvalidationPublisher {

    void publish(String message);
}
