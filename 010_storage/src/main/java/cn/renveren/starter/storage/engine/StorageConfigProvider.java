package cn.renveren.starter.storage.engine;

import cn.renveren.starter.storage.autoconfigure.StorageProperties;

import java.util.List;

/**
 * 存储配置提供者（SPI）。
 * <p>
 * 业务系统可自行实现该接口，提供
 * {@link StorageProperties.LocalConfig} / {@link StorageProperties.OssConfig} 配置。
 */
public interface StorageConfigProvider {

    /**
     * The package is null-marked, so return an empty list rather than null.
     */
    List<StorageProperties.LocalConfig> getLocalConfigs();

    List<StorageProperties.OssConfig> getOssConfigs();

    /**
     * 默认平台。
     */
    String getDefaultPlatform();
}
