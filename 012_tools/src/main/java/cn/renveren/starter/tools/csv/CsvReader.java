package cn.renveren.starter.tools.csv;

import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.jspecify.annotations.Nullable;

/**
 * 严格 CSV 阅读器（{@code ,} 分隔、{@code "} 引号、{@code ""} 转义；引号外 CRLF/LF/CR 均视为换行）。
 *
 * <p>文本开头的 BOM 会被剥离；表头（首行）由调用方按业务自行核对。每个返回的单元格都是
 * 未 trim 的原文；trim / 空 → null 由调用方按业务决定。</p>
 *
 * <h3>入口契约</h3>
 * <ol>
 *   <li><b>限额</b>：字节数 &gt; {@link CsvLimits#maxBytes()} → {@link CsvErrorCode#FILE_TOO_LARGE}；
 *       记录数 &gt; {@link CsvLimits#maxRows()} → {@link CsvErrorCode#TOO_MANY_ROWS}；
 *       列数 &gt; {@link CsvLimits#maxColumns()} → {@link CsvErrorCode#TOO_MANY_COLUMNS}。
 *       整文件拒绝，抛 {@link CsvLimitExceededException}，不返回部分结果。</li>
 *   <li><b>UTF-8</b>（仅字节入口）：非法字节 → {@link CsvErrorCode#FILE_NOT_UTF8}，
 *       以 {@link CsvParseException} 拒绝整文件（不静默替换成 U+FFFD）。</li>
 *   <li><b>逐行解析</b>：列数与首条合法记录不一致、引号位置错误、引号未闭合 → 收集进
 *       {@link CsvDocument#errors()}，解析继续、合法行照常进结果。同一条记录只记首个结构错误；
 *       未闭合的引号会吞掉其后全部文本。</li>
 * </ol>
 *
 * <h3>便捷读取（fail-fast 语义）</h3>
 * <p>{@link #read(byte[])} / {@link #readText(String)} = {@code parse(...)} 后任一逐行错误即抛
 * {@code ROW_ERRORS} 的 {@link CsvParseException}（errors 中保留全部坏行、message 内联首错），
 * 无错则返回行集合。</p>
 *
 * <p>线程安全：无状态工具类，并发调用安全。</p>
 */
public final class CsvReader {

    private static final char DELIMITER = ',';
    private static final char QUOTE = '"';
    /**
     * Only a leading U+FEFF is removed. One found elsewhere stays in the cell text.
     */
    private static final char BOM = '\ufeff';

    private CsvReader() {
    }

    /**
     * 字节入口：整文件拒绝（限额 / 编码）抛异常；逐行错误收进 {@link CsvDocument#errors()}。
     * 使用默认 {@link CsvLimits}。
     *
     * @param content 待解析字节（{@code null} 或空 → 返回空文档）
     * @return 解析文档（合法行 + 逐行错误）
     * @throws CsvLimitExceededException 超限
     * @throws CsvParseException         非法 UTF-8
     */
    public static CsvDocument parse(@Nullable byte[] content) {
        return parse(content, CsvLimits.defaults());
    }

    /**
     * 字节入口 + 自定义上限（行为见 {@link #parse(byte[])}）。
     *
     * @param content 待解析字节（{@code null} 或空 → 空文档）
     * @param limits  确定性上限
     * @return 解析文档
     * @throws CsvLimitExceededException 超限
     * @throws CsvParseException         非法 UTF-8
     */
    public static CsvDocument parse(@Nullable byte[] content, CsvLimits limits) {
        Objects.requireNonNull(limits, "limits");
        // Null and empty input return an empty document before any limit or encoding check.
        if (content == null || content.length == 0) {
            return new CsvDocument(List.of(), List.of());
        }
        // Raw byte size is checked before decoding, so oversized input is never decoded.
        if (content.length > limits.maxBytes()) {
            throw new CsvLimitExceededException(CsvErrorCode.FILE_TOO_LARGE,
                    "CSV 文件超过上限：实际 " + content.length + " 字节，上限 " + limits.maxBytes() + " 字节");
        }
        // parseText measures the decoded text in UTF-8 again, so the byte limit is applied twice
        // on this path.
        return parseText(decodeStrictly(content), limits);
    }

    /**
     * 文本入口（字符串已解码）：不做 UTF-8 校验。限额按 UTF-8 字节计量，与字节入口对齐。
     * 逐行错误收进 {@link CsvDocument#errors()}。使用默认 {@link CsvLimits}。
     *
     * @param text CSV 文本（{@code null} 或空 → 空文档；可带 BOM）
     * @return 解析文档
     * @throws CsvLimitExceededException 超限
     */
    public static CsvDocument parseText(@Nullable String text) {
        return parseText(text, CsvLimits.defaults());
    }

    /**
     * 文本入口 + 自定义上限（行为见 {@link #parseText(String)}）。
     *
     * @param text   CSV 文本
     * @param limits 确定性上限
     * @return 解析文档
     * @throws CsvLimitExceededException 超限
     */
    public static CsvDocument parseText(@Nullable String text, CsvLimits limits) {
        Objects.requireNonNull(limits, "limits");
        if (text == null || text.isEmpty()) {
            return new CsvDocument(List.of(), List.of());
        }
        // Counting UTF-8 bytes lets a string and its byte form hit the same limit. For example, a
        // three-byte character counts 3 toward maxBytes, not 1.
        int utf8Bytes = text.getBytes(StandardCharsets.UTF_8).length;
        if (utf8Bytes > limits.maxBytes()) {
            throw new CsvLimitExceededException(CsvErrorCode.FILE_TOO_LARGE,
                    "CSV 文本超过上限：实际 " + utf8Bytes + " 字节，上限 " + limits.maxBytes() + " 字节");
        }
        // The BOM is stripped after the size check, so its 3 bytes count toward maxBytes.
        String normalized = stripBom(text);
        // Text consisting only of a BOM yields an empty document.
        if (normalized.isEmpty()) {
            return new CsvDocument(List.of(), List.of());
        }
        // Each call uses a new Scanner that holds all mutable state, so CsvReader keeps none.
        return new Scanner(normalized, limits).scan();
    }

    /**
     * 便捷读取（fail-fast 语义）：等价 {@code parse(content)} 后任一逐行错误即抛，无错返回行。
     *
     * @param content 待解析字节
     * @return 全部合法数据行（按出现顺序）
     * @throws CsvParseException         任一逐行错误（errorCode ROW_ERRORS，保留全部坏行）或非法 UTF-8
     * @throws CsvLimitExceededException 超限
     */
    public static List<CsvRow> read(@Nullable byte[] content) {
        return read(content, CsvLimits.defaults());
    }

    /**
     * 便捷读取 + 自定义上限（fail-fast 语义见 {@link #read(byte[])}）。
     *
     * @param content 待解析字节
     * @param limits  确定性上限
     * @return 全部合法数据行
     * @throws CsvParseException         任一逐行错误或非法 UTF-8
     * @throws CsvLimitExceededException 超限
     */
    public static List<CsvRow> read(@Nullable byte[] content, CsvLimits limits) {
        return requireClean(parse(content, limits));
    }

    /**
     * 文本便捷读取（fail-fast 语义）：等价 {@code parseText(text)} 后任一逐行错误即抛、无错返回行。
     *
     * @param text CSV 文本（可带 BOM）
     * @return 全部合法数据行（按出现顺序）
     * @throws CsvParseException         任一逐行错误
     * @throws CsvLimitExceededException 超限
     */
    public static List<CsvRow> readText(@Nullable String text) {
        return requireClean(parseText(text));
    }

    /** fail-fast 模式：任一逐行错误 → 首错摘要 + 全部错误抛异常；无错 → 返回数据行。 */
    private static List<CsvRow> requireClean(CsvDocument document) {
        if (!document.errors().isEmpty()) {
            // The message shows only the first error. The full list travels in getErrors().
            CsvRowError first = document.errors().get(0);
            throw new CsvParseException(CsvErrorCode.ROW_ERRORS,
                    "CSV 存在 " + document.errors().size() + " 处解析错误，首个错误：" + first.message(),
                    document.errors());
        }
        return document.rows();
    }

    /** UTF-8 严格解码：非法字节 / 不可映射 → {@link CsvErrorCode#FILE_NOT_UTF8}（拒绝整文件，不静默替换）。 */
    private static String decodeStrictly(byte[] content) {
        // REPORT on both actions makes decode throw instead of substituting U+FFFD.
        CharsetDecoder decoder = StandardCharsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT);
        try {
            return decoder.decode(ByteBuffer.wrap(content)).toString();
        } catch (CharacterCodingException ex) {
            throw new CsvParseException(CsvErrorCode.FILE_NOT_UTF8,
                    "CSV 内容不是合法的 UTF-8（请确认文件编码），字节数 " + content.length, List.of(), ex);
        }
    }

    private static String stripBom(String text) {
        return (!text.isEmpty() && text.charAt(0) == BOM) ? text.substring(1) : text;
    }

    /**
     * 单遍扫描器。引号内的换行计入物理行号推进，行错误定位到「记录起始行」。
     */
    private static final class Scanner {

        private final String text;
        private final CsvLimits limits;
        private final List<CsvRow> rows = new ArrayList<>();
        private final List<CsvRowError> errors = new ArrayList<>();
        /**
         * Start line of the record being scanned. Every row and error of that record uses it.
         */
        private int recordLine = 1;
        private int physicalLine = 1;
        /**
         * Counts every finished record, including the header and records with errors.
         */
        private int recordCount;
        /**
         * Stays -1 until the first error-free record sets it. A record with a structural error
         * never sets it.
         */
        private int baselineColumns = -1;

        Scanner(String text, CsvLimits limits) {
            this.text = text;
            this.limits = limits;
        }

        CsvDocument scan() {
            List<String> cells = new ArrayList<>();
            StringBuilder cell = new StringBuilder();
            boolean inQuotes = false;
            boolean fieldWasQuoted = false;   // 当前字段是否以引号形式出现
            // Set by any quote, delimiter or ordinary character. It stays false only on an empty
            // line.
            boolean recordHasContent = false;
            @Nullable CsvRowError rowError = null;

            int index = 0;
            int length = text.length();
            while (index < length) {
                char ch = text.charAt(index);
                if (inQuotes) {
                    if (ch == QUOTE) {
                        // A doubled quote inside quotes becomes one literal quote. For example,
                        // "a""b" yields a"b.
                        if (index + 1 < length && text.charAt(index + 1) == QUOTE) {
                            cell.append(QUOTE);
                            index += 2;
                        } else {
                            // This is the closing quote. Any later character other than a
                            // delimiter or line break is flagged below.
                            inQuotes = false;
                            index++;
                        }
                    } else {
                        // An LF, or a CR not followed by LF, advances physicalLine, as a break
                        // outside quotes does. A CRLF pair counts once, at its LF.
                        if (ch == '\n' || (ch == '\r' && (index + 1 >= length || text.charAt(index + 1) != '\n'))) {
                            physicalLine++;
                        }
                        cell.append(ch);
                        index++;
                    }
                    continue;
                }

                if (ch == QUOTE) {
                    // A quote after cell content, or after an already closed quoted field, is
                    // flagged. Scanning still enters quoted mode and continues.
                    if (cell.length() > 0 || fieldWasQuoted) {
                        rowError = firstError(rowError, CsvErrorCode.MISPLACED_QUOTE,
                                "引号只能出现在字段开头");
                    }
                    inQuotes = true;
                    fieldWasQuoted = true;
                    recordHasContent = true;
                    index++;
                } else if (ch == DELIMITER) {
                    cells.add(cell.toString());
                    cell.setLength(0);
                    fieldWasQuoted = false;
                    recordHasContent = true;
                    index++;
                } else if (ch != '\r' && ch != '\n') {
                    // For example, in "ab"c the c is flagged but still appended, giving abc. The
                    // record lands in errors, not rows.
                    if (fieldWasQuoted) {
                        rowError = firstError(rowError, CsvErrorCode.TRAILING_CHAR_AFTER_QUOTE,
                                "引号段结束后出现多余字符");
                    }
                    cell.append(ch);
                    recordHasContent = true;
                    index++;
                } else {
                    // CR followed by LF is consumed as one break. A lone CR or lone LF is also one
                    // break.
                    boolean crlf = ch == '\r' && index + 1 < length && text.charAt(index + 1) == '\n';
                    cells.add(cell.toString());
                    cell.setLength(0);
                    fieldWasQuoted = false;

                    // A line with nothing on it is dropped and does not count toward maxRows. A
                    // line holding only a comma or "" is kept.
                    boolean blankRecord = !recordHasContent && isSingleEmptyCell(cells);
                    if (!blankRecord) {
                        finishRecord(cells, rowError);
                    }
                    cells = new ArrayList<>();
                    // Per-record state is reset here. baselineColumns and recordCount carry over
                    // to later records.
                    rowError = null;
                    recordHasContent = false;
                    index += crlf ? 2 : 1;
                    physicalLine++;
                    // After a multi-line quoted cell, physicalLine has already moved past the
                    // embedded line breaks, so the next record starts on the correct line.
                    recordLine = physicalLine;  // 下一逻辑行起始
                }
            }

            // An unclosed quote has consumed everything to the end, so the whole tail becomes one
            // record carrying this error.
            if (inQuotes) {
                rowError = firstError(rowError, CsvErrorCode.UNCLOSED_QUOTE, "引号未闭合");
            }
            // 终结当前记录（流末无换行需补结）
            cells.add(cell.toString());
            boolean finalBlank = !recordHasContent && isSingleEmptyCell(cells);
            if (!finalBlank) {
                finishRecord(cells, rowError);
            }
            return new CsvDocument(rows, errors);
        }

        /** 终结一条记录：先查限额（整文件拒绝），再登记行错或合法数据行。 */
        private void finishRecord(List<String> cells, @Nullable CsvRowError rowError) {
            // Counted before the error checks. For example, maxRows=10000 allows 10000 records in
            // total, header and bad rows included.
            recordCount++;
            if (recordCount > limits.maxRows()) {
                throw new CsvLimitExceededException(CsvErrorCode.TOO_MANY_ROWS,
                        "CSV 记录数超过上限：已扫描 " + recordCount + " 条，上限 " + limits.maxRows() + " 条");
            }
            // The column limit applies even to records that already carry an error, and it rejects
            // the whole file.
            if (cells.size() > limits.maxColumns()) {
                throw new CsvLimitExceededException(CsvErrorCode.TOO_MANY_COLUMNS,
                        "CSV 第 " + recordLine + " 行超过列数上限：实际 " + cells.size()
                                + " 列，上限 " + limits.maxColumns() + " 列");
            }
            // A structural error skips the column-count comparison and never sets the baseline.
            if (rowError != null) {
                errors.add(rowError);
                return;
            }
            // The first error-free record, normally the header, fixes the expected column count.
            if (baselineColumns < 0) {
                baselineColumns = cells.size();
            } else if (cells.size() != baselineColumns) {
                errors.add(new CsvRowError(recordLine, CsvErrorCode.COLUMN_COUNT_MISMATCH,
                        "第 " + recordLine + " 行：列数为 " + cells.size()
                                + "，与首行不一致（首行 " + baselineColumns + " 列）"));
                return;
            }
            rows.add(new CsvRow(recordLine, cells));
        }

        /** 仅首个结构错误胜出（携带定位行）。 */
        private CsvRowError firstError(@Nullable CsvRowError existing, CsvErrorCode code, String detail) {
            // The first error's code and line are kept. Later errors in the same record are
            // discarded.
            if (existing != null) {
                return existing;
            }
            return new CsvRowError(recordLine, code, "第 " + recordLine + " 行：" + detail);
        }

        /** 是否仅含一个空单元格（空行折叠判定）。 */
        private static boolean isSingleEmptyCell(List<String> cells) {
            return cells.size() == 1 && cells.get(0).isEmpty();
        }
    }
}
