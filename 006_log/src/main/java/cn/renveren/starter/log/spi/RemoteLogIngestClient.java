package cn.renveren.starter.log.spi;

import cn.renveren.starter.core.model.R;
import cn.renveren.starter.log.model.LogRecord;

import org.jspecify.annotations.Nullable;

/**
 * {@link cn.renveren.starter.log.dao.RemoteLogDao} 的传输桥，把 {@link LogRecord} 转交给远端接收方。
 *
 * <p>返回 {@link R R&lt;Void&gt;}：失败时 RemoteLogDao 会把错误封装成异常向上抛出。</p>
 */
@FunctionalInterface
public interface RemoteLogIngestClient {

    /**
     * 将操作日志上交给远端接收方。
     *
     * @param logRecord 装配好字段的操作日志实体
     * @return 接收结果；成功的 {@code R} 视为落库成功，其余 {@code R} 或 null 视为失败
     */
    @Nullable
    R<Void> ingestLog(LogRecord logRecord);
}
