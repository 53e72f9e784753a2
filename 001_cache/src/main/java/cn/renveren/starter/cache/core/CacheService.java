/*
 * Wraps a StringRedisTemplate so objects are stored as JSON strings that carry a type id at the
 * root, and are read back as their original type. Writes go through toJson and reads through get;
 * both getOrLoad variants call get first and fall back to a loader whose non-null result is stored
 * with a ttl. Delete, exists, expire and increment pass straight to Redis, and null Boolean or
 * Long replies from the template become false or 0. compareAndDelete runs a Lua script so the
 * compare and the delete happen in one step inside Redis.
 */
package cn.renveren.starter.cache.core;

import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.time.Duration;
import java.util.Collection;
import java.util.List;
import java.util.function.Supplier;

import org.jspecify.annotations.Nullable;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.data.redis.core.script.DefaultRedisScript;

import tools.jackson.databind.DefaultTyping;
import tools.jackson.databind.json.JsonMapper;
import tools.jackson.databind.jsontype.BasicPolymorphicTypeValidator;

/**
 * 基于 Redis 的缓存服务：值以带 Java 类型信息的 JSON 存储，读取时还原为原类型
 * （JDK 的 {@code List.of}/{@code Set.of}/{@code Map.of} 读回为内容相同的 List/Set/Map）。
 */
public class CacheService {

    /** 仅当当前值等于期望值时删除，一次脚本内完成比较与删除。 */
    private static final DefaultRedisScript<Long> COMPARE_AND_DELETE = new DefaultRedisScript<>(
            "if redis.call('GET', KEYS[1]) == ARGV[1] then\n"
                    + "  return redis.call('DEL', KEYS[1])\n"
                    + "end\n"
                    + "return 0\n", Long.class);

    private final StringRedisTemplate redisTemplate;

    /**
     * Default typing adds a type property to non-final values, and the validator accepts any
     * subtype of Object; toJson adds the same id for final types.
     */
    private final JsonMapper jsonMapper = JsonMapper.builder()
            .activateDefaultTyping(BasicPolymorphicTypeValidator.builder().allowIfBaseType(Object.class).build(),
                    DefaultTyping.NON_FINAL, JsonTypeInfo.As.PROPERTY)
            .build();

    public CacheService(StringRedisTemplate redisTemplate) {
        this.redisTemplate = redisTemplate;
    }

    public void set(String key, Object value) {
        redisTemplate.opsForValue().set(key, toJson(value));
    }

    public void set(String key, Object value, Duration timeout) {
        redisTemplate.opsForValue().set(key, toJson(value), timeout);
    }

    /** SET NX 并设置过期时间；本次写入成功返回 true。 */
    public boolean setIfAbsent(String key, Object value, Duration timeout) {
        // A null reply from the template counts as not written.
        return Boolean.TRUE.equals(redisTemplate.opsForValue().setIfAbsent(key, toJson(value), timeout));
    }

    public <T> @Nullable T get(String key, Class<T> type) {
        String json = redisTemplate.opsForValue().get(key);
        if (json == null) {
            return null;
        }
        // Read with the type id written at the root; a plain number (INCRBY) is converted to the asked type
        Object value = jsonMapper.readValue(json, Object.class);
        // E.g. INCRBY leaves the text "7", which reads back as Integer 7; asking for Long.class
        // then goes through convertValue and yields 7L.
        return type.isInstance(value) ? type.cast(value) : jsonMapper.convertValue(value, type);
    }

    public boolean delete(String key) {
        return Boolean.TRUE.equals(redisTemplate.delete(key));
    }

    /** 仅当缓存值等于 {@code expected} 时删除（原子）。 */
    public boolean compareAndDelete(String key, Object expected) {
        // The expected value goes through the same toJson as set, so the script's string equality
        // holds only for identical JSON; after set("a"), compareAndDelete(key, "b") returns false.
        Long deleted = redisTemplate.execute(COMPARE_AND_DELETE, List.of(key), toJson(expected));
        // The script returns DEL's count: 1 when the key was removed, 0 on a mismatch or a missing
        // key.
        return deleted != null && deleted == 1L;
    }

    /** 批量删除，返回实际删除的 key 数。 */
    public long delete(Collection<String> keys) {
        Long deleted = redisTemplate.delete(keys);
        return deleted == null ? 0 : deleted;
    }

    public boolean exists(String key) {
        return Boolean.TRUE.equals(redisTemplate.hasKey(key));
    }

    public boolean expire(String key, Duration timeout) {
        return Boolean.TRUE.equals(redisTemplate.expire(key, timeout));
    }

    /** INCRBY，返回增加后的值。 */
    public long increment(String key, long delta) {
        Long value = redisTemplate.opsForValue().increment(key, delta);
        // A null reply becomes 0 instead of failing on unboxing.
        return value == null ? 0 : value;
    }

    /** 命中返回缓存值；否则调用 loader，非 null 结果按 ttl 写入后返回。 */
    public <T> @Nullable T getOrLoad(String key, Class<T> type, Supplier<T> loader, Duration ttl) {
        T cached = get(key, type);
        // Any null from get counts as a miss, so the loader runs and its non-null result is
        // written with ttl.
        return cached != null ? cached : load(key, loader, ttl);
    }

    /** 同 {@link #getOrLoad(String, Class, Supplier, Duration)}，类型取自存储的 JSON。 */
    @SuppressWarnings("unchecked")
    public <T> @Nullable T getOrLoad(String key, Supplier<T> loader, Duration ttl) {
        // Reading as Object yields whatever type the stored id names; the unchecked cast only
        // fails where the caller assigns it, e.g. a stored Point taken into a Long variable.
        T cached = (T) get(key, Object.class);
        return cached != null ? cached : load(key, loader, ttl);
    }

    private <T> @Nullable T load(String key, Supplier<T> loader, Duration ttl) {
        T loaded = loader.get();
        // Null results are not stored, so a loader that returns null runs again on every call.
        if (loaded != null) {
            set(key, loaded, ttl);
        }
        return loaded;
    }

    private String toJson(Object value) {
        // Written as Object so the root keeps its type id, final classes (records, Long, List.of) included
        return jsonMapper.writerFor(Object.class).writeValueAsString(value);
    }
}
