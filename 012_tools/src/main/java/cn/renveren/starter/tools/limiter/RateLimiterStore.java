package cn.renveren.starter.tools.limiter;

import java.time.Duration;

/**
 * 限流计数存储抽象。
 */
public interface RateLimiterStore {

	/**
	 * 自增并返回当前时间窗口计数。
	 *
	 * @param key 计数键
	 * @param window 时间窗口
	 * @return 增加后的计数值
	 */
	long incrementAndGet(String key, Duration window);

}
