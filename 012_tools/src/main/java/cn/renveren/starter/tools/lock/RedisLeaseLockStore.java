/*
 * Implements the lease store on Redis with three Lua scripts run through StringRedisTemplate, so
 * each check-and-write is one atomic server call. The stored value is the owner token, an '@',
 * then the expiry in milliseconds. Acquire writes it with a PX TTL; renew and unlock compare the
 * part before '@' with the caller's token. Each Java method returns true only when its script
 * returns 1.
 */
package cn.renveren.starter.tools.lock;

import java.util.List;

import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.data.redis.core.script.DefaultRedisScript;

/**
 * Redis backed lease stores.
 */
class RedisLeaseLockStore implements LeaseLockStore {

    /**
     * Acquire succeeds when the key is missing, or when the expiry after '@' is at or before the
     * caller's now (ARGV[3]). Example: stored expiry 61000 and now 61000 lets a new token take
     * over even if Redis has not yet dropped the key.
     */
    private static final String ACQUIRE_LUA =
            "local current = redis.call('GET', KEYS[1])\n"
                    + "if current == false then\n"
                    + "  redis.call('SET', KEYS[1], ARGV[1], 'PX', ARGV[2])\n"
                    + "  return 1\n"
                    + "end\n"
                    + "local at = string.find(current, '@', 1, true)\n"
                    + "if at ~= nil then\n"
                    + "  local expireAt = tonumber(string.sub(current, at + 1))\n"
                    + "  if expireAt ~= nil and expireAt <= tonumber(ARGV[3]) then\n"
                    + "    redis.call('SET', KEYS[1], ARGV[1], 'PX', ARGV[2])\n"
                    + "    return 1\n"
                    + "  end\n"
                    + "end\n"
                    + "return 0\n";
    /**
     * Renew rewrites the value with the new expiry and resets the PX TTL only when the part before
     * '@' matches the token; a missing key or a value without '@' returns 0.
     */
    private static final String RENEW_LUA =
            "local current = redis.call('GET', KEYS[1])\n"
                    + "if current == false then\n"
                    + "  return 0\n"
                    + "end\n"
                    + "local at = string.find(current, '@', 1, true)\n"
                    + "if at == nil then\n"
                    + "  return 0\n"
                    + "end\n"
                    + "if string.sub(current, 1, at - 1) == ARGV[1] then\n"
                    + "  redis.call('SET', KEYS[1], ARGV[1] .. '@' .. ARGV[2], 'PX', ARGV[3])\n"
                    + "  return 1\n"
                    + "end\n"
                    + "return 0\n";
    /**
     * Unlock deletes only on a token match and returns DEL's count, so a key that expired and was
     * taken by another token is left intact.
     */
    private static final String UNLOCK_LUA =
            "local current = redis.call('GET', KEYS[1])\n"
                    + "if current == false then\n"
                    + "  return 0\n"
                    + "end\n"
                    + "local at = string.find(current, '@', 1, true)\n"
                    + "if at == nil then\n"
                    + "  return 0\n"
                    + "end\n"
                    + "if string.sub(current, 1, at - 1) == ARGV[1] then\n"
                    + "  return redis.call('DEL', KEYS[1])\n"
                    + "end\n"
                    + "return 0\n";

    private final StringRedisTemplate redisTemplate;
    private final DefaultRedisScript<Long> acquireScript;
    private final DefaultRedisScript<Long> renewScript;
    private final DefaultRedisScript<Long> unlockScript;

    RedisLeaseLockStore(StringRedisTemplate redisTemplate) {
        this.redisTemplate = redisTemplate;
        this.acquireScript = new DefaultRedisScript<>(ACQUIRE_LUA, Long.class);
        this.renewScript = new DefaultRedisScript<>(RENEW_LUA, Long.class);
        this.unlockScript = new DefaultRedisScript<>(UNLOCK_LUA, Long.class);
    }

    @Override
    public boolean tryLock(String key, String token, long expireAtMillis, long nowMillis, long ttlMillis) {
        // Argument order must match the script: ARGV[1] is the full token@expiry value, ARGV[2]
        // the PX TTL, ARGV[3] the current time.
        Long result = redisTemplate.execute(acquireScript, List.of(key),
                value(token, expireAtMillis), String.valueOf(ttlMillis), String.valueOf(nowMillis));
        // A null script result is reported the same as 0: not acquired.
        return result != null && result == 1L;
    }

    @Override
    public boolean renew(String key, String token, long newExpireAtMillis, long ttlMillis) {
        // Renew passes the bare token rather than token@expiry, because the script compares only
        // the owner part and rebuilds the value itself.
        Long result = redisTemplate.execute(renewScript, List.of(key),
                token, String.valueOf(newExpireAtMillis), String.valueOf(ttlMillis));
        return result != null && result == 1L;
    }

    @Override
    public boolean unlock(String key, String token) {
        Long result = redisTemplate.execute(unlockScript, List.of(key), token);
        return result != null && result == 1L;
    }

    private static String value(String token, long expireAtMillis) {
        return token + "@" + expireAtMillis;
    }
}
