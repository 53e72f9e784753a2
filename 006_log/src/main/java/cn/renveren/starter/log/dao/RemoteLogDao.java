/*
 * Hands each operation log to a RemoteLogIngestClient and turns any failure into a thrown
 * exception, so the caller learns the record was not stored. A transport RuntimeException is
 * logged and rethrown unchanged, while a null or unsuccessful result becomes a new
 * IllegalStateException that carries the result's code and message.
 */
package cn.renveren.starter.log.dao;

import cn.renveren.starter.core.model.R;
import cn.renveren.starter.log.model.LogRecord;
import cn.renveren.starter.log.spi.RemoteLogIngestClient;

import java.util.Objects;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 通过 {@link RemoteLogIngestClient} 把日志交给远端落库的 {@link LogDao} 实现。
 *
 * <p>上报失败时重新抛出异常，通知调用方本次操作日志未落库。</p>
 */

public class RemoteLogDao implements LogDao {

    private static final Logger log = LoggerFactory.getLogger(RemoteLogDao.class);

    private final RemoteLogIngestClient ingestClient;

    public RemoteLogDao(RemoteLogIngestClient ingestClient) {
        this.ingestClient = Objects.requireNonNull(ingestClient, "RemoteLogIngestClient 不能为空");
    }

    @Override
    public void add(LogRecord logRecord) {
        // Declared outside the try so the success check below can read it; the client may return
        // null.
        @Nullable R<Void> result;
        try {
            result = ingestClient.ingestLog(logRecord);
        } catch (RuntimeException ex) {
            // The exception goes last, after the three placeholder values, so SLF4J logs its stack
            // trace as well.
            log.error("[renveren-starter] 操作日志远端上报失败（传输异常），本条日志未落库: module={}, description={}, requestUri={}",
                    logRecord.getModule(), logRecord.getDescription(), logRecord.getRequestUri(), ex);
            // Rethrowing the original keeps its type for the caller instead of wrapping it.
            throw ex;
        }
        if (result == null || !result.isSuccess()) {
            // Example: a null result gives code=null plus the fixed empty-response message.
            IllegalStateException failure = new IllegalStateException(
                    "[renveren-starter] 操作日志远端上报失败，本条日志未落库: code="
                            + (result == null ? "null" : String.valueOf(result.getCode()))
                            + ", message="
                            + (result == null ? "响应为空" : result.getMessage()));
            log.error("[renveren-starter] 操作日志远端上报失败（业务码），module={}, description={}, requestUri={}",
                    logRecord.getModule(), logRecord.getDescription(), logRecord.getRequestUri(), failure);
            throw failure;
        }
    }
}
