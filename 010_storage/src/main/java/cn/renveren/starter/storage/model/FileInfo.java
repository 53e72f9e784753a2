package cn.renveren.starter.storage.model;

/**
 * 已存储文件的元数据。
 */
public class FileInfo {
}
