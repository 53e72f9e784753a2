package cn.renveren.starter.tools.csv;

/**
 * CSV 整文件超限异常：触发 {@link CsvLimits} 上限（文件过大 / 行数过多 / 单行列数过多）。见 {@link #getErrorCode()}。
 *
 * <p>整文件拒绝，**不收进** {@link CsvDocument#errors()}（区分于逐行可修复错误）。</p>
 */
public class CsvLimitExceededException extends CsvParseException {

    /**
     * Fixed serial version for a serializable exception type.
     */
    private static final long serialVersionUID = 1L;

    /**
     * @param errorCode  超限分类（{@link CsvErrorCode#FILE_TOO_LARGE} / {@link CsvErrorCode#TOO_MANY_ROWS}
     *                   / {@link CsvErrorCode#TOO_MANY_COLUMNS}）
     * @param message    人类可读说明
     */
    public CsvLimitExceededException(CsvErrorCode errorCode, String message) {
        // Uses the two-argument parent constructor, so getErrors() is always empty for limit
        // failures.
        super(errorCode, message);
    }
}
