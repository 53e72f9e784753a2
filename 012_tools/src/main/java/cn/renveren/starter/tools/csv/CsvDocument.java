package cn.renveren.starter.tools.csv;

import java.util.List;

/**
 * CSV 解析结果：合法数据行与逐行可修复错误，均按文件顺序。
 *
 * @param rows   合法数据行
 * @param errors 逐行错误
 */
public record CsvDocument(List<CsvRow> rows, List<CsvRowError> errors) {

    /** 紧凑构造器：拷贝为不可变列表。 */
    public CsvDocument {
        rows = List.copyOf(rows);
        errors = List.copyOf(errors);
    }
}
