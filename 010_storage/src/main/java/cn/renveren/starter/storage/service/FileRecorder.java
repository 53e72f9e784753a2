package cn.renveren.starter.storage.service;

import cn.renveren.starter.storage.model.FileInfo;

import org.jspecify.annotations.Nullable;

/**
 * 文件记录 SPI，由业务系统实现，保存存储元数据。
 * 默认方法均为空实现。
 */
public interface FileRecorder {

    /**
     * 保存文件记录。
     */
    default void record(FileInfo fileInfo) {
        // 默认空实现
    }

    /**
     * 通过文件访问 URL 查询已记录的 FileInfo，不存在返回 null。
     */
    default @Nullable FileInfo getByUrl(String url) {
        // Without an override, lookups always find nothing, so callers must handle null.
        return null;
    }

    /**
     * 删除已记录的文件。
     */
    default void deleteByUrl(String url) {
        // 默认空实现
    }
}
