/*
 * Builds, streams and parses CSV: headers and rows become comma-separated lines ending in CRLF,
 * every cell passing through escapeCell, which first prefixes a quote to formula-like values and
 * then wraps cells holding commas, quotes or line breaks in double quotes. toCsv builds the whole
 * text in memory, while the three-argument write streams row by row and flushes after each row.
 * Both export methods call DownloadResponses.prepare before writing the body, and wrap I/O
 * failures in IllegalStateException. Parsing is passed straight to CsvReader.
 */
package cn.renveren.starter.tools.csv;

import cn.renveren.starter.tools.web.DownloadResponses;

import jakarta.servlet.http.HttpServletResponse;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;

import org.jspecify.annotations.Nullable;

/**
 * CSV 工具类，提供导出、转义、读取与响应写出能力。
 *
 * <p>导出为 UTF-8 + BOM；读取委托给 {@link CsvReader}。
 */
public final class CsvUtils {

	/**
	 * Written first in both toCsv and the streaming write, so readers can recognise the bytes as
	 * UTF-8.
	 */
	public static final String UTF8_BOM = "\ufeff";

	public static final String CSV_CONTENT_TYPE = "text/csv;charset=UTF-8";

	public static final String CSV_EXTENSION = ".csv";

	/**
	 * Every row, the header included, ends with CRLF, even the last one.
	 */
	public static final String LINE_SEPARATOR = "\r\n";

	/**
	 * A cell whose first character is one of these gets a leading single quote, so spreadsheets
	 * show it as text instead of running it as a formula.
	 */
	private static final char[] FORMULA_PREFIXES = {'=', '+', '-', '@', '\t', '\r'};

	private static final DateTimeFormatter DATE_TIME_FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

	private CsvUtils() {
	}

	/**
	 * 将标题行和数据行构建为 UTF-8 BOM CSV。
	 */
	public static String toCsv(List<String> headers, List<List<@Nullable String>> rows) {
		// The BOM opens the builder, so even empty headers and rows yield a string that holds just
		// the BOM and one CRLF.
		StringBuilder csv = new StringBuilder(UTF8_BOM);
		appendRow(csv, headers);
		for (List<@Nullable String> row : rows) {
			appendRow(csv, row);
		}
		return csv.toString();
	}

	/**
	 * 转义单元格，并对可执行公式前缀添加单引号。
	 */
	public static String escapeCell(@Nullable String value) {
		// Neutralising runs before the quoting check, so an added quote can itself end up inside
		// the quotes: "\r1" becomes "'\r1", which contains \r and is therefore wrapped in double
		// quotes.
		String neutralized = neutralizeFormula(value);
		return needsQuoting(neutralized) ? quote(neutralized) : neutralized;
	}

	/**
	 * 按通用格式格式化时间。
	 */
	public static String formatDateTime(@Nullable LocalDateTime value) {
		// Null becomes an empty string; otherwise the output looks like 2024-01-05 09:03:07, with
		// a 24-hour clock and no fraction of a second.
		return value == null ? "" : DATE_TIME_FORMATTER.format(value);
	}

	/**
	 * 将 CSV 文本解析为文档。
	 *
	 * @param text CSV 文本
	 * @return 解析结果
	 */
	public static CsvDocument parseText(@Nullable String text) {
		return CsvReader.parseText(text);
	}

	/**
	 * 将 CSV 文本解析为文档，并进行尺寸限制校验。
	 *
	 * @param text CSV 文本
	 * @param limits 尺寸限制
	 * @return 解析结果
	 */
	public static CsvDocument parseText(@Nullable String text, CsvLimits limits) {
		return CsvReader.parseText(text, limits);
	}

	/**
	 * 解析 CSV 字节内容，按默认尺寸限制校验。
	 *
	 * @param content CSV 字节
	 * @return 解析结果
	 */
	public static CsvDocument parse(@Nullable byte[] content) {
		return CsvReader.parse(content);
	}

	/**
	 * 解析 CSV 字节内容，并进行尺寸限制校验。
	 *
	 * @param content CSV 字节
	 * @param limits 尺寸限制
	 * @return 解析结果
	 */
	public static CsvDocument parse(@Nullable byte[] content, CsvLimits limits) {
		return CsvReader.parse(content, limits);
	}

	/**
	 * 准备下载响应并写出已构建好的 CSV。
	 */
	public static void export(HttpServletResponse response, String fileName, String csv) {
		// Headers are set before getOutputStream is called, because once the body is written the
		// headers can no longer change.
		DownloadResponses.prepare(response, fileName, CSV_CONTENT_TYPE, CSV_EXTENSION);
		try {
			write(response.getOutputStream(), csv);
		}
		catch (IOException e) {
			throw new IllegalStateException("CSV 导出失败：" + fileName, e);
		}
	}

	/**
	 * 将 CSV 字符串按 UTF-8 编码写出。
	 */
	public static void write(OutputStream outputStream, String csv) {
		try {
			outputStream.write(csv.getBytes(StandardCharsets.UTF_8));
		}
		catch (IOException e) {
			throw new IllegalStateException("CSV 写入失败", e);
		}
	}

	/**
	 * 流式写出表头与全部数据行，每行写完后立即刷新。
	 */
	public static void write(OutputStream outputStream, List<String> headers, Iterable<List<@Nullable String>> rows) {
		// The writer is flushed but never closed, so the response or the caller keeps ownership of
		// the stream.
		Writer writer = new BufferedWriter(new OutputStreamWriter(outputStream, StandardCharsets.UTF_8));
		try {
			writer.write(UTF8_BOM);
			writeRow(writer, headers);
			// Flushing after the header and after each row pushes buffered text to the stream, so
			// a large Iterable never builds up in the writer's buffer.
			writer.flush();
			for (List<@Nullable String> row : rows) {
				writeRow(writer, row);
				writer.flush();
			}
		}
		catch (IOException e) {
			throw new IllegalStateException("CSV 流式写入失败", e);
		}
	}

	/**
	 * 准备下载响应并流式写出表头与全部数据行。
	 */
	public static void export(HttpServletResponse response, String fileName, List<String> headers,
			Iterable<List<@Nullable String>> rows) {
		DownloadResponses.prepare(response, fileName, CSV_CONTENT_TYPE, CSV_EXTENSION);
		try {
			write(response.getOutputStream(), headers, rows);
		}
		catch (IOException e) {
			throw new IllegalStateException("CSV 导出失败：" + fileName, e);
		}
	}

	private static void appendRow(StringBuilder csv, List<@Nullable String> cells) {
		// Cells are joined with commas and no trailing comma; a null cell is written as an empty
		// field.
		for (int i = 0; i < cells.size(); i++) {
			if (i > 0) {
				csv.append(',');
			}
			csv.append(escapeCell(cells.get(i)));
		}
		csv.append(LINE_SEPARATOR);
	}

	private static void writeRow(Writer writer, List<@Nullable String> cells) throws IOException {
		for (int i = 0; i < cells.size(); i++) {
			if (i > 0) {
				writer.write(',');
			}
			writer.write(escapeCell(cells.get(i)));
		}
		writer.write(LINE_SEPARATOR);
	}

	/**
	 * Quoting is needed only for characters that would break the field or row structure; leading
	 * spaces and the formula prefix do not trigger it.
	 */
	private static boolean needsQuoting(String value) {
		return value.indexOf(',') >= 0
				|| value.indexOf('\"') >= 0
				|| value.indexOf('\n') >= 0
				|| value.indexOf('\r') >= 0;
	}

	private static String quote(String value) {
		// Inner quotes are doubled: a"b becomes "a""b".
		return "\"" + value.replace("\"", "\"\"") + "\"";
	}

	private static String neutralizeFormula(@Nullable String value) {
		// Null and empty values both map to "", so a null cell cannot be told apart from an empty
		// one in the output.
		if (value == null || value.isEmpty()) {
			return "";
		}
		char first = value.charAt(0);
		// Only the first character is checked: "-5" becomes "'-5", but "5-" is left as it is.
		for (char prefix : FORMULA_PREFIXES) {
			if (first == prefix) {
				return "'" + value;
			}
		}
		return value;
	}
}
