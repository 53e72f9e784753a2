package cn.renveren.starter.tools.csv;

import java.util.List;

/**
 * 一条**合法** CSV 数据行。
 *
 * <p>单元格为原文：未做 trim、未识别表头（首行按业务自行核对）；
 * 空 / trim / 转类型等由调用方按业务决定。引号字段已剥引号并还原 {@code ""} → {@code "}，
 * 字段内的逗号 / 换行保留为内容（多行单元格），故 {@link #lineNumber()} 可能 &gt; 记录条数。</p>
 *
 * @param lineNumber 该记录起始行号（1 起；多行单元格按起始行计）
 * @param cells      列值（按列顺序；长度 ≥ 1，空行已折叠）
 */
public record CsvRow(int lineNumber, List<String> cells) {

    /** 紧凑构造器：拷贝 {@code cells} 防御性不可变。 */
    public CsvRow {
        // List.copyOf also rejects null cells. Cells produced by CsvReader are never null.
        cells = List.copyOf(cells);
    }
}
