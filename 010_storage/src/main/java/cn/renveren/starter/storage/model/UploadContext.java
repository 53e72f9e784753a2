package cn.renveren.starter.storage.model;

/**
 * 一次上传的上下文，交给存储策略与文件处理器。
 */
public class UploadContext {
}
