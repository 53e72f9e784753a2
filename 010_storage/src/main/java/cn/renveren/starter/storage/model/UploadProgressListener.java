package cn.renveren.starter.storage.model;

/**
 * 上传进度回调。
 */
@FunctionalInterface
public interface UploadProgressListener {

    /**
     * 进度回调
     *
     * @param bytesUploaded 已上传字节数
     * @param totalBytes    总字节数
     * @param progress      进度百分比
     */
    void onProgress(long bytesUploaded, long totalBytes, int progress);
}
