package cn.renveren.starter.tools.idempotent;

import java.time.Duration;

/**
 * 幂等键存储抽象。
 */
public interface IdempotentStore {

	/**
	 * 尝试获取幂等键，返回是否首次获取成功。
	 *
	 * @param key 幂等键
	 * @param expire 过期时间
	 * @return true 表示本次请求可执行；false 表示命中重复提交
	 */
	boolean tryAcquire(String key, Duration expire);

	/**
	 * 主动释放幂等键。
	 * <p>
	 * 默认实现为空操作，由自定义实现按需覆盖。
	 *
	 * @param key 幂等键
	 */
	default void release(String key) {
	}

}
