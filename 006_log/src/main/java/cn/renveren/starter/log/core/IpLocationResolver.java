package cn.renveren.starter.log.core;

import org.jspecify.annotations.Nullable;

/**
 * IP 归属地解析器
 */
@FunctionalInterface
public interface IpLocationResolver {

    /**
     * 根据 IP 返回地理位置描述
     *
     * @param ip IP 地址
     * @return 地理位置，无法解析返回 null
     */
    @Nullable
    String resolve(String ip);
}
