/*
 * Replaces each ISO control character, CR and LF included, with an underscore, so the result keeps
 * the input's length.
 */
package cn.renveren.starter.core.util;

/**
 * 日志清洗：把外部传入文本中的换行与其它控制字符替换为 {@code _}，防止伪造日志行。
 */
public final class LogSanitizer {

    private LogSanitizer() {
    }

    /**
     * @param text 原文
     * @return 控制字符（含 CR、LF）已被替换的文本
     */
    public static String sanitize(String text) {
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // For example "a\nb" becomes "a_b".
            sb.append(Character.isISOControl(c) ? '_' : c);
        }
        return sb.toString();
    }
}
