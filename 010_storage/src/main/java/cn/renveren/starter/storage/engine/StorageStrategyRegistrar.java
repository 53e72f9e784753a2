package cn.renveren.starter.storage.engine;

import cn.renveren.starter.storage.strategy.StorageStrategy;

import java.util.List;

/**
 * 业务系统可通过实现本接口，向存储引擎提供一批策略。
 */
@FunctionalInterface
public interface StorageStrategyRegistrar {

    /**
     * 返回要注册到引擎的策略列表。
     */
    List<StorageStrategy> strategies();
}
