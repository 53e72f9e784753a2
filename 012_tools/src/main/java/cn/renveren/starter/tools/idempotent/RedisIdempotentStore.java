/*
 * Stores idempotency keys in Redis: tryAcquire runs a classpath Lua script with the key and the
 * expiry in seconds, and treats a result of exactly 1 as first acquisition. release deletes the
 * key outright.
 */
package cn.renveren.starter.tools.idempotent;

import java.time.Duration;
import java.util.List;

import org.springframework.core.io.ClassPathResource;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.data.redis.core.script.DefaultRedisScript;
import org.springframework.scripting.support.ResourceScriptSource;

/**
 * 基于 Redis 的幂等键存储实现。
 * <p>
 * 通过 {@code META-INF/renveren/idempotent.lua} 在 Redis 端执行获取操作，
 * 脚本返回 1 表示本次获取到幂等键，否则表示命中重复提交。
 */
public class RedisIdempotentStore implements IdempotentStore {

	private final StringRedisTemplate redisTemplate;

	private final DefaultRedisScript<Long> script;

	/**
	 * 使用给定 Redis 模板创建存储，并加载 Lua 脚本。
	 *
	 * @param redisTemplate Spring 提供的字符串 Redis 模板
	 */
	public RedisIdempotentStore(StringRedisTemplate redisTemplate) {
		this.redisTemplate = redisTemplate;
		this.script = new DefaultRedisScript<>();
		this.script.setResultType(Long.class);
		// The script is loaded once here and reused on every call.
		this.script.setScriptSource(
				new ResourceScriptSource(new ClassPathResource("META-INF/renveren/idempotent.lua")));
	}

	@Override
	public boolean tryAcquire(String key, Duration expire) {
		// toSeconds truncates, so a 1500 ms expiry is sent as "1" and anything under one second is
		// sent as "0".
		Long result = redisTemplate.execute(script, List.of(key), String.valueOf(expire.toSeconds()));
		// A null result, or any value other than 1, counts as a duplicate.
		return result != null && result == 1L;
	}

	@Override
	public void release(String key) {
		// Deletes the key whoever set it; this store tracks no owner.
		redisTemplate.delete(key);
	}

}
