package cn.renveren.starter.tools.csv;

/**
 * CSV 解析入口的确定性上限：拒绝病态输入（防 DoS）。
 *
 * <p>{@link CsvReader} 在解码前按字节数拒绝，扫描中按记录数 / 单行列数拒绝，超限即整文件抛错。</p>
 */
public record CsvLimits(int maxBytes, int maxRows, int maxColumns) {

    /** 默认最大字节数：2 MiB。 */
    public static final int DEFAULT_MAX_BYTES = 2 * 1024 * 1024;
    /** 默认最大行（记录）数。 */
    public static final int DEFAULT_MAX_ROWS = 10_000;
    /** 默认单行最大列数。 */
    public static final int DEFAULT_MAX_COLUMNS = 256;

    /**
     * 构造并校验（全部须 > 0，否则 {@link IllegalArgumentException}）。
     *
     * @param maxBytes   最大字节数（0 或负数即非法）
     * @param maxRows    最大行数
     * @param maxColumns 单行最大列数
     */
    public CsvLimits {
        // Checks run in field order, so when several values are bad, the message names maxBytes
        // first.
        requirePositive(maxBytes, "maxBytes");
        requirePositive(maxRows, "maxRows");
        requirePositive(maxColumns, "maxColumns");
    }

    /**
     * 默认上限（{@link #DEFAULT_MAX_BYTES} / {@link #DEFAULT_MAX_ROWS} / {@link #DEFAULT_MAX_COLUMNS}）。
     *
     * @return 默认上限实例
     */
    public static CsvLimits defaults() {
        return new CsvLimits(DEFAULT_MAX_BYTES, DEFAULT_MAX_ROWS, DEFAULT_MAX_COLUMNS);
    }

    /**
     * Zero is rejected. With maxBytes=0, every non-empty input would fail the size check.
     */
    private static void requirePositive(int value, String name) {
        if (value <= 0) {
            throw new IllegalArgumentException("CSV 解析上限必须是正数：" + name + "=" + value);
        }
    }
}
