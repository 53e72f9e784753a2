package cn.renveren.starter.sensitivewords.core;

import java.util.Collection;

/**
 * 敏感词提供者
 *
 * <p>以函数方式提供敏感词集合。</p>
 */
@FunctionalInterface
public interface SensitiveWordProvider {

    /**
     * 获取敏感词集合
     *
     * @return 敏感词集合（不允许返回 null，无数据时返回空集合）
     */
    Collection<String> getWords();
}
