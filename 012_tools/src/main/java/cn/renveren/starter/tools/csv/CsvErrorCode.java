package cn.renveren.starter.tools.csv;

/**
 * CSV 解析失败的机器可判别码，供调用方映射业务错误码。
 *
 * <p>限额类（{@link #FILE_TOO_LARGE}/{@link #TOO_MANY_ROWS}/{@link #TOO_MANY_COLUMNS}）是整文件拒绝，
 * 通过 {@link CsvLimitExceededException} 抛出；{@link #FILE_NOT_UTF8} 也是整文件拒绝；
 * 其余是**逐行可修复**错误，统一收集到 {@link CsvDocument#errors()}，由调用方聚合报告。</p>
 */
public enum CsvErrorCode {
    /** 文件字节数超过 {@link CsvLimits#maxBytes()} 上限（整文件拒绝）。 */
    FILE_TOO_LARGE,
    /** 记录（行）数超过 {@link CsvLimits#maxRows()} 上限（整文件拒绝）。 */
    TOO_MANY_ROWS,
    /** 某行列数超过 {@link CsvLimits#maxColumns()} 上限（整文件拒绝）。 */
    TOO_MANY_COLUMNS,
    /** 文件不是合法 UTF-8（无法可靠解码，避免产出乱码）。 */
    FILE_NOT_UTF8,
    /** 引号字段始终未闭合，引号吞到文件末尾。 */
    UNCLOSED_QUOTE,
    /** 引号出现在字段开头之后（字段已有内容或已被引用）。 */
    MISPLACED_QUOTE,
    /** 引用字段（闭合引号后）的尾部出现多余字符。 */
    TRAILING_CHAR_AFTER_QUOTE,
    /** 某行列数与首条合法记录不一致（行解析错误，可逐行修复）。 */
    COLUMN_COUNT_MISMATCH,
    /** 存在逐行错误：{@link CsvParseException#getErrors()} 携带全部坏行，message 内联首个错误。 */
    ROW_ERRORS
}
