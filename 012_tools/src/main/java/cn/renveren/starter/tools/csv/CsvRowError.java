package cn.renveren.starter.tools.csv;

/**
 * 单个**可修复**的 CSV 逐行解析错误（不影响其它行）。
 *
 * <p>由 {@link CsvReader#parse(byte[])} / {@link CsvReader#parseText(String)} 收集，
 * 放在 {@link CsvDocument#errors()}。整文件级不可恢复错误（超限、非法 UTF-8）则以
 * {@link CsvLimitExceededException} / {@link CsvParseException} 抛出、不进错误列表。</p>
 *
 * @param lineNumber 该行起始行号（1 起；多行单元格按起始行计）
 * @param code       机器可判别的错误码
 * @param message    人类可读说明（含定位）
 */
public record CsvRowError(int lineNumber, CsvErrorCode code, String message) {
}
