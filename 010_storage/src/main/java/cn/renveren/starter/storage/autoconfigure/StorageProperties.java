package cn.renveren.starter.storage.autoconfigure;

/**
 * 存储配置，由 {@link cn.renveren.starter.storage.engine.StorageConfigProvider} 提供本地与 OSS 配置项。
 */
public class StorageProperties {

    /**
     * 本地存储配置。
     */
    public static class LocalConfig {
    }

    /**
     * OSS 存储配置。
     */
    public static class OssConfig {
    }
}
