package cn.renveren.starter.tools.csv;

import java.util.List;

import org.jspecify.annotations.Nullable;

/**
 * CSV 解析异常（非检查型运行时异常，抛给调用方按需处理）。
 *
 * <p>多类失败共用此类型，以 {@link #getErrorCode()} 区分：</p>
 * <ul>
 *   <li>整文件超限 → 抛出的是子类 {@link CsvLimitExceededException}（无逐行错误列表）；</li>
 *   <li>逐行可修复错误（{@link CsvErrorCode#ROW_ERRORS}） → {@link #getErrors()} 携带<b>全部</b>坏行
 *       （message 已内联首错），供调用方聚合报告。</li>
 * </ul>
 */
public class CsvParseException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private final CsvErrorCode errorCode;
    private final List<CsvRowError> errors;

    /**
     * @param errorCode 错误码（无逐行列表）
     * @param message   人类可读说明
     */
    public CsvParseException(CsvErrorCode errorCode, String message) {
        // No per-row errors and no cause. getErrors() returns an empty list.
        this(errorCode, message, List.of(), null);
    }

    /**
     * @param errorCode 错误码
     * @param message   人类可读说明
     * @param cause     底层原因（如解码异常）
     */
    public CsvParseException(CsvErrorCode errorCode, String message, @Nullable Throwable cause) {
        this(errorCode, message, List.of(), cause);
    }

    /**
     * 逐行错误聚合异常，保留全部坏行。
     *
     * @param errorCode 错误码（通常为 {@link CsvErrorCode#ROW_ERRORS}）
     * @param message   首错摘要
     * @param errors    全部坏行，按出现顺序
     */
    public CsvParseException(CsvErrorCode errorCode, String message, List<CsvRowError> errors) {
        this(errorCode, message, errors, null);
    }

    public CsvParseException(CsvErrorCode errorCode, String message, List<CsvRowError> errors,
                             @Nullable Throwable cause) {
        // The cause may be null, in which case getCause() returns null.
        super(message, cause);
        this.errorCode = errorCode;
        // List.copyOf rejects null elements and gives an unmodifiable list. This lets getErrors
        // return the field directly without copying again.
        this.errors = List.copyOf(errors);
    }

    /**
     * @return 错误码，调用方据此映射业务错误码
     */
    public CsvErrorCode getErrorCode() {
        return errorCode;
    }

    /**
     * 全部坏行（按出现顺序；未携带逐行错误时为空列表）。防御性副本，外部不可改。
     *
     * @return 坏行列表
     */
    public List<CsvRowError> getErrors() {
        return errors;
    }
}
