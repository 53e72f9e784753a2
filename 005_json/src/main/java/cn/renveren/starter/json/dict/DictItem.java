package cn.renveren.starter.json.dict;

/**
 * 字典项：某字典类型下的一个取值及其显示文本。
 *
 * @param value 字典值
 * @param label 显示文本
 */
public record DictItem(String value, String label) {
}
