/*
 * Sets a download's content type and a Content-Disposition header that names the file in the RFC
 * 5987 filename* form, percent-encoding every UTF-8 byte that is not an allowed attr-char.
 */
package cn.renveren.starter.tools.web;

import jakarta.servlet.http.HttpServletResponse;

import java.nio.charset.StandardCharsets;

/**
 * 文件下载响应头工具。
 */
public final class DownloadResponses {

    /** RFC 5987 attr-char 中除字母、数字外允许原样出现的字符。 */
    private static final String ATTR_CHAR_SYMBOLS = "!#$&+-.^_`|~";

    private DownloadResponses() {
    }

    /**
     * 设置内容类型与附件下载头；文件名未以 {@code extension} 结尾时补上，按 UTF-8 编码（{@code filename*}）。
     *
     * @param response    响应
     * @param fileName    文件名（可含中文）
     * @param contentType 内容类型
     * @param extension   扩展名，如 {@code .csv}
     */
    public static void prepare(HttpServletResponse response, String fileName, String contentType, String extension) {
        // The suffix check is case-sensitive, so "report.CSV" with ".csv" becomes
        // "report.CSV.csv".
        String name = fileName.endsWith(extension) ? fileName : fileName + extension;
        response.setContentType(contentType);
        response.setHeader("Content-Disposition", "attachment; filename*=UTF-8''" + encode(name));
    }

    private static String encode(String value) {
        StringBuilder sb = new StringBuilder();
        for (byte b : value.getBytes(StandardCharsets.UTF_8)) {
            // Masking with 0xFF turns each byte into a char from 0 to 255, including the negative
            // bytes of non-ASCII characters, so it can be tested against the allowed set.
            char c = (char) (b & 0xFF);
            if ((c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9')
                    || ATTR_CHAR_SYMBOLS.indexOf(c) >= 0) {
                sb.append(c);
            } else {
                // Any other byte becomes % followed by two uppercase hex digits: a space becomes
                // %20 and 中 becomes %E4%B8%AD.
                sb.append('%').append(String.format("%02X", b & 0xFF));
            }
        }
        return sb.toString();
    }
}
