package cn.renveren.starter.core.enums;

/**
 * 带持久化/序列化取值的枚举。
 *
 * @param <T> 取值类型
 */
public interface BaseEnum<T> {

    /** 落库、序列化使用的值。 */
    T getValue();
}
