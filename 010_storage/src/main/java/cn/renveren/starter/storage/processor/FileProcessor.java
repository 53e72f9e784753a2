package cn.renveren.starter.storage.processor;

import cn.renveren.starter.storage.model.UploadContext;

import org.springframework.core.Ordered;

/**
 * 文件处理器接口（对 UploadContext 做扩展处理），按 {@link Ordered} 排序。
 */
public interface FileProcessor extends Ordered {

    /**
     * 是否适用于当前上传上下文（返回 true 才执行 process）
     */
    default boolean support(UploadContext context) {
        // By default a processor applies to every upload context, so process always runs.
        return true;
    }

    /**
     * 处理上传上下文。
     */
    void process(UploadContext context);

    @Override
    default int getOrder() {
        // All processors share order 0 unless they override this to position themselves.
        return 0;
    }
}
