/*
 * Tests a CSV reader and writer. CsvUtils.parse and parseText return a CsvDocument that keeps the
 * good rows and collects per-row errors with physical line numbers, while CsvReader throws one
 * CsvParseException that carries every row error. Whole-file limits (bytes, rows, columns) and
 * invalid UTF-8 stop parsing with an exception instead of producing row errors. The writing tests
 * check the BOM, CRLF row ends, quoting, the escaping of formula-like cells, and the HTTP download
 * headers.
 */
package cn.renveren.starter.tools.csv;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.assertj.core.api.Assertions.tuple;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletResponse;

class CsvTest {

    private static final String BOM = "\ufeff";

    @Test
    void readsCleanFile() {
        String text = BOM + "name,note\r\n\"a,b\",\"say \"\"hi\"\"\"\n\nc,\"line1\nline2\"\r\nd,";
        CsvDocument document = CsvUtils.parse(text.getBytes(StandardCharsets.UTF_8));
        assertThat(document.errors()).isEmpty();
        assertThat(document.rows()).extracting(CsvRow::lineNumber).containsExactly(1, 2, 4, 6);
        assertThat(document.rows()).extracting(CsvRow::cells).containsExactly(List.of("name", "note"),
                List.of("a,b", "say \"hi\""), List.of("c", "line1\nline2"), List.of("d", ""));
    }

    @Test
    void collectsRowErrorsWithLineNumbers() {
        String text = "a,b\nx\"y\",1\n\"x\"y,1\n1,2,3\nok,1\n\"open,1\nrest";
        CsvDocument document = CsvUtils.parseText(text);
        assertThat(document.rows()).extracting(CsvRow::lineNumber).containsExactly(1, 5);
        assertThat(document.errors()).extracting(CsvRowError::lineNumber, CsvRowError::code).containsExactly(
                tuple(2, CsvErrorCode.MISPLACED_QUOTE),
                tuple(3, CsvErrorCode.TRAILING_CHAR_AFTER_QUOTE),
                tuple(4, CsvErrorCode.COLUMN_COUNT_MISMATCH),
                tuple(6, CsvErrorCode.UNCLOSED_QUOTE));
        // CsvReader folds all four collected errors into a single ROW_ERRORS exception, and its
        // message names the first failing line.
        assertThatThrownBy(() -> CsvReader.readText(text)).isInstanceOfSatisfying(CsvParseException.class, ex -> {
            assertThat(ex.getErrorCode()).isEqualTo(CsvErrorCode.ROW_ERRORS);
            assertThat(ex.getErrors()).hasSize(4);
            assertThat(ex.getMessage()).contains("第 2 行");
        });
        assertThatThrownBy(() -> CsvReader.read(text.getBytes(StandardCharsets.UTF_8)))
                .isInstanceOfSatisfying(CsvParseException.class, ex -> assertThat(ex.getErrors()).hasSize(4));
        // Clean input returns its rows without throwing.
        assertThat(CsvReader.readText("a\nb")).hasSize(2);
    }

    @Test
    void rejectsWholeFiles() {
        // "中文" encodes to 6 UTF-8 bytes, which is over the 5-byte limit. The next two cases give
        // three rows against a limit of 2 and three columns against a limit of 2.
        assertThat(limitCode("中文", new CsvLimits(5, 10, 10))).isEqualTo(CsvErrorCode.FILE_TOO_LARGE);
        assertThat(limitCode("a\nb\nc", new CsvLimits(100, 2, 10))).isEqualTo(CsvErrorCode.TOO_MANY_ROWS);
        assertThat(limitCode("a,b,c", new CsvLimits(100, 10, 2))).isEqualTo(CsvErrorCode.TOO_MANY_COLUMNS);
        // 0xC3 starts a two-byte UTF-8 sequence but is followed by '\n', so decoding fails.
        assertThatThrownBy(() -> CsvUtils.parse(new byte[] {'a', (byte) 0xC3, '\n'}))
                .isInstanceOfSatisfying(CsvParseException.class,
                        ex -> assertThat(ex.getErrorCode()).isEqualTo(CsvErrorCode.FILE_NOT_UTF8));
    }

    /**
     * Returns the limit code from the exception. Reaching the end means parsing succeeded, so the
     * test fails.
     */
    private static CsvErrorCode limitCode(String text, CsvLimits limits) {
        try {
            CsvUtils.parse(text.getBytes(StandardCharsets.UTF_8), limits);
        } catch (CsvLimitExceededException ex) {
            return ex.getErrorCode();
        }
        throw new AssertionError("no limit hit");
    }

    @Test
    void writesAndExports() throws Exception {
        // Arrays.asList is used because List.of rejects null. The null cell is written as an empty
        // field.
        List<List<String>> rows = List.of(Arrays.asList("=1+1", "a,\"b\"", null), List.of("-2", "line\nbreak", "ok"));
        String csv = CsvUtils.toCsv(List.of("公式", "文本", "空"), rows);
        // Cells starting with '=' or '-' get a leading single quote. The cell with a comma and
        // quotes is wrapped in quotes with the inner quotes doubled, and the cell with a newline
        // is quoted.
        assertThat(csv).isEqualTo(BOM + "公式,文本,空\r\n'=1+1,\"a,\"\"b\"\"\",\r\n'-2,\"line\nbreak\",ok\r\n");

        MockHttpServletResponse response = new MockHttpServletResponse();
        CsvUtils.export(response, "报表", csv);
        assertThat(response.getContentType()).startsWith("text/csv");
        // The base name is percent-encoded as UTF-8 and ".csv" is appended.
        assertThat(response.getHeader("Content-Disposition"))
                .isEqualTo("attachment; filename*=UTF-8''%E6%8A%A5%E8%A1%A8.csv");
        assertThat(response.getContentAsString(StandardCharsets.UTF_8)).isEqualTo(csv);

        MockHttpServletResponse streamed = new MockHttpServletResponse();
        // Exporting from headers and rows gives the same text as toCsv. A name that already ends
        // in ".csv" is not extended again.
        CsvUtils.export(streamed, "report.csv", List.of("公式", "文本", "空"), rows);
        assertThat(streamed.getHeader("Content-Disposition")).isEqualTo("attachment; filename*=UTF-8''report.csv");
        assertThat(streamed.getContentAsString(StandardCharsets.UTF_8)).isEqualTo(csv);
    }
}
