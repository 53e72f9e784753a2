package cn.renveren.starter.json.dict;

import java.util.List;

/**
 * 字典数据提供者
 * <p>
 * 由业务方实现（可从DB或者远程查询/获取），并以Bean形式注册；用于将原始值翻译为显示文本。
 */
public interface DictProvider {

    /**
     * 获取某个字典类型下的全部字典项
     *
     * @param dictType 字典类型
     * @return 字典项列表；不存在时返回空列表
     */
    List<DictItem> getItems(String dictType);
}
