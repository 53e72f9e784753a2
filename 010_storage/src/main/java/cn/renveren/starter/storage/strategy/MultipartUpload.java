package cn.renveren.starter.storage.strategy;

import cn.renveren.starter.storage.model.FileInfo;

import java.io.InputStream;
import java.util.List;

/**
 * 大文件分片上传接口。
 * <p>流程：{@link #init(String, String)} → 多次 {@link #uploadPart} → {@link #complete(String, String, String, List)} 或 {@link #abort(String, String, String)}。
 */
public interface MultipartUpload {

    /**
     * 初始化分片上传，返回 uploadId。
     */
    String init(String bucket, String objectKey);

    /**
     * 上传单个分片，返回该分片的 ETag 或校验标识。
     *
     * @param bucket       桶名
     * @param objectKey    对象键
     * @param uploadId     init 返回的 uploadId
     * @param partNumber   分片序号
     * @param content      分片数据
     * @param contentLength 分片长度（字节）
     * @return 该分片的 ETag
     */
    String uploadPart(String bucket, String objectKey, String uploadId, int partNumber,
                      InputStream content, long contentLength);

    /**
     * 完成分片上传，合并所有分片并返回文件信息。
     *
     * @param partETags 按分片序号顺序的 ETag 列表
     */
    FileInfo complete(String bucket, String objectKey, String uploadId, List<String> partETags);

    /**
     * 取消分片上传，清理已上传分片。
     */
    void abort(String bucket, String objectKey, String uploadId);
}
