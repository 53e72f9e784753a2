package cn.renveren.starter.datapermission.core;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 基于 {@link DataScopeCalculator} 的数据范围引擎。
 *
 * <ul>
 *   <li>取不到当前主体：读路径拼「拒绝全部」，写路径不放行。</li>
 *   <li>递归守卫：角色/部门加载本身可能再次触发权限解析，以 {@link #RESOLVING} 线程局部标志防止重入。</li>
 *   <li>解析结果为空：读路径同样拼「拒绝全部」，写路径不放行。</li>
 * </ul>
 *
 * <p>主体、部门、超级管理员判定以及角色范围、部门树的加载由宿主实现。
 */
public abstract class AbstractDataScopeHandler implements DataScopeHandler {

    /**
     * 递归守卫：加载角色/部门期间置位，此时再次进入解析不再加权限，避免无限递归。
     */
    protected static final ThreadLocal<Boolean> RESOLVING = new ThreadLocal<>();

    /**
     * getClass() makes log lines carry the concrete host subclass name, not this abstract class.
     */
    private final Logger log = LoggerFactory.getLogger(getClass());

    /**
     * 当前主体用户 ID。
     *
     * @return 用户 ID；取不到时返回 {@link Optional#empty()}
     */
    protected abstract Optional<Long> currentUserId();

    /**
     * 当前主体部门 ID。
     *
     * @return 部门 ID；未配置部门返回 {@code null}
     */
    protected abstract @Nullable Long currentUserDeptId();

    /**
     * 判定 userId 是否为超级管理员。为 {@code true} 时读路径不拼 SQL，写路径直接放行。
     *
     * @param userId 主体用户 ID
     * @return 是否超级管理员
     */
    protected abstract boolean isSuperAdmin(long userId);

    /**
     * 按当前用户的角色范围解析最终作用域：仅当存在
     * {@link DataScopeCalculator.ScopeType#DEPT_AND_CHILD}/{@code CUSTOM} 角色时才加载部门树。
     */
    private DataScopeCalculator.ResolvedScope resolveScope(long userId) {
        List<DataScopeCalculator.RoleScope> roles = loadRoleScopes(userId);
        // With no roles, return before asking whether the department tree is needed, so it is
        // never loaded.
        if (roles.isEmpty()) {
            return DataScopeCalculator.ResolvedScope.denyAll();
        }
        // Only DEPT_AND_CHILD and CUSTOM expand subtrees. Users whose roles are only ALL, DEPT or
        // SELF skip loading the full department map.
        boolean needsTree = roles.stream()
                .map(DataScopeCalculator.RoleScope::type)
                .anyMatch(t -> t == DataScopeCalculator.ScopeType.DEPT_AND_CHILD
                        || t == DataScopeCalculator.ScopeType.CUSTOM);
        // A null map from the host fails here instead of silently expanding to no descendants.
        Map<Long, List<Long>> deptChildren = needsTree
                ? Objects.requireNonNull(loadDeptChildren(), "loadDeptChildren()")
                : Map.of();
        // The department lookup also runs inside the RESOLVING guard, so any query it issues is
        // left unfiltered.
        return DataScopeCalculator.resolve(roles, currentUserDeptId(), deptChildren);
    }

    /**
     * The order matters. The guard check comes first, so queries issued by the loaders are not
     * filtered and cannot recurse back into resolution.
     */
    @Override
    public @Nullable String getDataScopeSql(String mappedStatementId, String tableName) {
        // 解析过程中触发的查询不加权限
        if (Boolean.TRUE.equals(RESOLVING.get())) {
            return null;
        }

        // 取不到主体 → 拒绝全部
        Optional<Long> optUserId = currentUserId();
        if (optUserId.isEmpty()) {
            log.error("数据范围解析失败：当前请求没有网关签发的身份头（取不到用户 ID），"
                            + "已按「拒绝全部」处理以免读到全量数据；"
                            + "若该路径本不应受数据权限约束，请在该条查询所在的 Mapper 语句上加 @InterceptorIgnore(dataPermission = \"true\")，"
                            + "或改用独立 Mapper 语句/不经 Mapper 的通道。mappedStatementId={}, table={}",
                    mappedStatementId, tableName);
            // A missing user gives "id = -1", which matches no row rather than every row.
            return DataScopeCalculator.denyAllSql(DataScopeCalculator.DEFAULT_ID_COLUMN);
        }
        long userId = optUserId.get();

        // 守卫覆盖超管判定、角色加载、部门加载三处可能触发 SQL 的调用
        RESOLVING.set(Boolean.TRUE);
        DataScopeCalculator.ResolvedScope scope;
        // The finally clears the flag even on the super-admin early return or an exception, so
        // pooled threads never keep it. Removing it is enough because the flag was checked unset
        // on entry.
        try {
            // 超级管理员：不拼 SQL
            if (isSuperAdmin(userId)) {
                return null;
            }
            scope = resolveScope(userId);
        } finally {
            RESOLVING.remove();
        }

        // toSql is pure and issues no queries, so it runs outside the guard.
        String sql = DataScopeCalculator.toSql(scope, userId,
                DataScopeCalculator.DEFAULT_ID_COLUMN, DataScopeCalculator.DEFAULT_DEPT_COLUMN);
        // toSql returns null only for an unlimited scope.
        if (sql == null) {
            // 不限
            return null;
        }
        // 解析结果为空 → 拒绝全部
        if (scope.isEmpty()) {
            // The deny-all fragment is already in sql, so this branch only logs.
            log.warn("数据范围解析结果为空（无有效角色，或角色都是部门范围但当前用户没有部门），按「拒绝全部」处理：userId={}, mappedStatementId={}, table={}",
                    userId, mappedStatementId, tableName);
        }
        return sql;
    }

    /**
     * 写路径：判定某部门 ID 是否在当前用户的可见部门范围内。
     * <ul>
     *   <li>取不到主体或发生重入 → 返回 {@code false} 并打 error；</li>
     *   <li>超级管理员或范围不限 → 返回 {@code true}；</li>
     *   <li>否则判断 {@code deptId} 是否在可见部门集合内。</li>
     * </ul>
     *
     * @param deptId 目标部门 ID（null 返回 false）
     * @return 是否在可见范围内
     */
    public boolean isDeptWithinScope(@Nullable Long deptId) {
        // 取不到主体 → 不放行
        Optional<Long> optUserId = currentUserId();
        // Unlike the read path, the missing-user check runs before the re-entry check.
        if (optUserId.isEmpty()) {
            log.error("写路径数据范围校验失败：当前请求没有网关签发的身份头（取不到用户 ID），已按「拒绝」处理（不放行全量）。targetDeptId={}", deptId);
            return false;
        }

        // 解析过程中重入 → 不放行
        if (Boolean.TRUE.equals(RESOLVING.get())) {
            // Re-entry is denied here, while the read path returns no filter. A loader's own write
            // check can therefore never pass.
            log.error("写路径数据范围校验被重入（解析自身查询调用了本方法），已按「拒绝」处理。targetDeptId={}", deptId);
            return false;
        }

        long userId = optUserId.get();

        // 守卫覆盖超管判定、角色加载、部门加载，防加载本身触发拦截导致无限递归
        RESOLVING.set(Boolean.TRUE);
        DataScopeCalculator.ResolvedScope scope;
        try {
            // 超级管理员：放行
            if (isSuperAdmin(userId)) {
                return true;
            }
            scope = resolveScope(userId);
        } finally {
            RESOLVING.remove();
        }

        // An unlimited scope passes even when deptId is null.
        if (scope.unlimited()) {
            return true;
        }
        // A null deptId never passes a limited scope. A SELF-only scope has no departments, so
        // every write check fails here.
        boolean within = deptId != null && scope.deptIds().contains(deptId);
        if (!within) {
            log.warn("写路径数据范围校验未通过：userId={}, targetDeptId={}, 可见部门={}", userId, deptId, scope.deptIds());
        }
        return within;
    }

    /**
     * 加载指定用户的角色数据权限范围。
     *
     * @param userId 当前用户 ID
     * @return 该用户各角色对应的范围（无关联角色返回空列表）
     */
    protected abstract List<DataScopeCalculator.RoleScope> loadRoleScopes(long userId);

    /**
     * 加载全量「部门 id → 其直接子部门 id 列表」的映射，用于部门子树展开。
     * <p>仅当角色含 {@code DEPT_AND_CHILD} 或 {@code CUSTOM} 时由 {@link #resolveScope} 调用。
     *
     * @return 部门父 id → 子 id 列表
     */
    protected abstract Map<Long, List<Long>> loadDeptChildren();
}
