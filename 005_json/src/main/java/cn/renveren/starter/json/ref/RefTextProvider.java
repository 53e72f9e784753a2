package cn.renveren.starter.json.ref;

import java.util.Collection;
import java.util.Map;

/**
 * 引用文本数据提供者
 * <p>
 * 由业务方实现（可从 DB 或远程批量查询），并以 Bean 形式注册；用于将原始 id 翻译为显示文本。
 */
public interface RefTextProvider {

    /**
     * 返回提供者类型标识（唯一）
     *
     * @return 类型标识
     */
    String type();

    /**
     * 批量获取 name
     *
     * @param ids id 集合
     * @return ids -> name 的映射
     */
    Map<Object, String> getNames(Collection<Object> ids);
}
