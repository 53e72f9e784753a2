package cn.renveren.starter.datapermission.core;

import org.jspecify.annotations.Nullable;

/**
 * 数据范围处理器：由宿主应用实现，提供当前查询需要追加的数据权限 SQL 片段。
 *
 * <ul>
 *   <li>返回 {@code null}：不加数据权限。</li>
 *   <li>返回非空：SQL 条件片段（不含 WHERE），由调用方追加到查询条件中。</li>
 * </ul>
 */
@FunctionalInterface
public interface DataScopeHandler {

    /**
     * 获取数据范围 SQL 条件片段。
     *
     * @param mappedStatementId 当前查询的 MappedStatement id
     * @param tableName         当前查询涉及的表名
     * @return 数据范围 SQL 片段；不加数据权限返回 {@code null}
     */
    @Nullable String getDataScopeSql(String mappedStatementId, String tableName);
}
