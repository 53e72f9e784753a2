package cn.renveren.starter.storage.strategy;

import cn.renveren.starter.storage.model.FileInfo;
import cn.renveren.starter.storage.model.UploadContext;

import java.io.InputStream;
import java.time.Duration;

import org.jspecify.annotations.Nullable;

/**
 * 存储策略接口。支持按 platform 选择本地或 OSS 等实现。
 */
public interface StorageStrategy {

    /**
     * 存储平台标识，如 local、oss
     */
    String platform();

    /**
     * 默认桶/容器名称
     */
    String defaultBucket();

    /**
     * 同步上传。
     */
    FileInfo upload(UploadContext context);

    /**
     * 下载文件，返回输入流
     */
    InputStream download(String bucket, String objectKey);

    /**
     * 删除文件
     */
    void delete(String bucket, String objectKey);

    /**
     * 是否存在
     */
    boolean exists(String bucket, String objectKey);

    /**
     * 拼接访问 URL，expiration 不为 null 时生成临时 URL。
     */
    String url(String bucket, String objectKey, @Nullable Duration expiration);

    /**
     * 分片上传能力（可选）。不支持时返回 null。
     */
    default @Nullable MultipartUpload multipart() {
        // Strategies without chunked upload leave this null, so callers must check for null before
        // starting a multipart flow.
        return null;
    }

}
