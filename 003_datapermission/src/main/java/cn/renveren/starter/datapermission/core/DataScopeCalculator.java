package cn.renveren.starter.datapermission.core;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Pattern;

import org.jspecify.annotations.Nullable;

/**
 * 数据范围引擎（纯函数、无框架依赖）：把角色数据范围合并为 {@link ResolvedScope}
 * （不限 / 部门 ID 集合 / 仅本人 / 为空），并可转换为读路径的 SQL 条件片段。
 * <p>
 * 多角色取并集：任一 ALL → 不限；否则部门取并集，任一 SELF 则叠加本人条件，二者以 OR 连接。
 */
public final class DataScopeCalculator {

    /**
     * 默认主键列名。
     */
    public static final String DEFAULT_ID_COLUMN = "id";
    /**
     * 默认部门 ID 列名。
     */
    public static final String DEFAULT_DEPT_COLUMN = "dept_id";

    /**
     * 「拒绝全部」占位条件使用的 id 值，{@code col = -1} 恒不命中。
     */
    private static final long DENY_ALL_ID = -1L;

    /**
     * SQL 标识符白名单：列名会直接拼接进 SQL，必须防注入。
     * 只允许字母/数字/下划线且不以数字开头。
     */
    private static final Pattern COLUMN_NAME = Pattern.compile("[A-Za-z_][A-Za-z0-9_]*");

    /**
     * Only static members are used, so this class has no instances.
     */
    private DataScopeCalculator() {
    }

    // ==================== 数据权限档位 ====================

    /**
     * 数据权限档位（对应角色的可见数据范围）。
     */
    public enum ScopeType {
        /**
         * 全部数据。
         */
        ALL(1, "全部数据"),
        /**
         * 本部门及以下（本部门 + 子部门递归）。
         */
        DEPT_AND_CHILD(2, "本部门及以下数据"),
        /**
         * 本部门数据。
         */
        DEPT(3, "本部门数据"),
        /**
         * 仅本人数据。
         */
        SELF(4, "仅本人数据"),
        /**
         * 自定义：绑定的部门及其全部子部门。
         */
        CUSTOM(5, "自定义数据"),
        /**
         * 无法识别的档位，解析时忽略。
         */
        UNKNOWN(0, "无法识别");

        private final int code;
        private final String description;

        ScopeType(int code, String description) {
            this.code = code;
            this.description = description;
        }

        public int getCode() {
            return code;
        }

        public String getDescription() {
            return description;
        }

        /**
         * 由档位码反查档位（未知码返回 {@link #UNKNOWN}）。
         *
         * @param code 档位码，可为 {@code null}
         * @return 对应档位；{@code null} 或未知码返回 {@link #UNKNOWN}
         */
        public static ScopeType fromCode(@Nullable Integer code) {
            if (code == null) {
                return UNKNOWN;
            }
            for (ScopeType type : values()) {
                // For example, 3 gives DEPT, while 0, 9 or null give UNKNOWN.
                if (type != UNKNOWN && type.code == code) {
                    return type;
                }
            }
            return UNKNOWN;
        }
    }

    // ==================== 输入/输出模型 ====================

    /**
     * 一个角色的数据范围：档位 + 自定义部门 id 列表（仅 {@code CUSTOM} 使用）。
     *
     * @param type          档位（null 视为 {@link ScopeType#UNKNOWN}）
     * @param customDeptIds 自定义绑定的部门 id（null 视为空）
     */
    public record RoleScope(ScopeType type, List<Long> customDeptIds) {
        /**
         * List.copyOf throws on a null element and stores an immutable copy, so later changes to
         * the caller's list do not leak in.
         */
        public RoleScope {
            if (type == null) {
                type = ScopeType.UNKNOWN;
            }
            customDeptIds = customDeptIds == null ? List.of() : List.copyOf(customDeptIds);
        }
    }

    /**
     * 解析后的最终作用域。
     * <ul>
     *   <li>{@code unlimited=true}：任一角色为全部数据，不拼任何数据权限条件。</li>
     *   <li>否则 {@code deptIds}：允许查看的部门 id 集合（含递归子孙）。</li>
     *   <li>{@code self=true}：叠加「仅本人」条件。</li>
     *   <li>{@code deptIds} 为空 + {@code self=false} + 非 unlimited → 无任何权限（拼恒假条件）。</li>
     * </ul>
     *
     * @param unlimited 是否不限（全部数据）
     * @param self      是否含「仅本人」条件
     * @param deptIds   允许的部门 id 集合（不可修改，保留插入顺序）
     */
    public record ResolvedScope(boolean unlimited, boolean self, Set<Long> deptIds) {
        /**
         * The copy keeps insertion order so the generated IN list is stable. A null set throws.
         */
        public ResolvedScope {
            Objects.requireNonNull(deptIds, "deptIds");
            deptIds = Collections.unmodifiableSet(new LinkedHashSet<>(deptIds));
        }

        /**
         * 无权限（拒绝全部）。
         *
         * @return 空作用域（无部门、非不限、无本人）
         */
        public static ResolvedScope denyAll() {
            return new ResolvedScope(false, false, Set.of());
        }

        /**
         * 是否为空作用域（拼恒假条件）。
         *
         * @return {@code true} 表示既不限、也无部门、也非仅本人，即无任何权限
         */
        public boolean isEmpty() {
            // A SELF-only scope has no departments but is not empty.
            return !unlimited && !self && deptIds.isEmpty();
        }
    }

    // ==================== 多角色合并 ====================

    /**
     * 合并多个角色的数据范围：任一 ALL → 不限；否则将各角色部门范围取并集，任一含 SELF 则置 self。
     * 未知档位忽略；无角色返回 {@link ResolvedScope#denyAll()}。
     *
     * @param roles        角色范围
     * @param userDeptId   当前用户部门 ID
     * @param deptChildren 「部门 id → 子部门 id 列表」映射，用于子树展开
     * @return 合并后的作用域
     */
    public static ResolvedScope resolve(@Nullable Collection<RoleScope> roles, @Nullable Long userDeptId,
                                        @Nullable Map<Long, List<Long>> deptChildren) {
        // Null or no roles means deny all, never unlimited.
        if (roles == null || roles.isEmpty()) {
            return ResolvedScope.denyAll();
        }

        Set<Long> deptIds = new LinkedHashSet<>();
        boolean self = false;
        for (RoleScope role : roles) {
            if (role == null) {
                continue;
            }
            switch (role.type()) {
                // 任一不限 → 全部数据，直接结束
                case ALL:
                    // ALL returns at once and discards any departments or SELF gathered from
                    // earlier roles.
                    return new ResolvedScope(true, false, Set.of());
                // 本部门 + 递归子部门
                case DEPT_AND_CHILD:
                    // Without a user department, DEPT_AND_CHILD and DEPT add nothing. If all roles
                    // are of these kinds, the scope comes out empty.
                    if (userDeptId != null) {
                        deptIds.add(userDeptId);
                        // Example: children {1:[2,3], 2:[4]} with user department 1 gives
                        // {1,2,3,4}.
                        deptIds.addAll(collectDescendants(userDeptId, deptChildren));
                    }
                    break;
                // 仅本部门
                case DEPT:
                    if (userDeptId != null) {
                        deptIds.add(userDeptId);
                    }
                    break;
                // 仅本人
                case SELF:
                    self = true;
                    break;
                // 自定义部门 + 各部门子部门
                case CUSTOM:
                    for (Long customDeptId : role.customDeptIds()) {
                        if (customDeptId == null) {
                            continue;
                        }
                        deptIds.add(customDeptId);
                        deptIds.addAll(collectDescendants(customDeptId, deptChildren));
                    }
                    break;
                case UNKNOWN:
                    // 无法识别的档位 → 跳过
                    break;
                // This fails fast if a new ScopeType constant is added without a case here.
                default:
                    throw new IllegalStateException("未处理的 ScopeType: " + role.type());
            }
        }
        // Example: DEPT plus SELF with department 5 gives (false, true, {5}).
        return new ResolvedScope(false, self, deptIds);
    }

    /**
     * 广度优先收集某部门的全部子孙部门（不含自身）。
     *
     * @param deptId   根部门 ID
     * @param children 「部门 id → 子部门 id 列表」映射
     * @return 子孙部门 id 集合
     */
    public static Set<Long> collectDescendants(@Nullable Long deptId, @Nullable Map<Long, List<Long>> children) {
        // The root itself is never in the result.
        Set<Long> result = new LinkedHashSet<>();
        if (deptId == null || children == null || children.isEmpty()) {
            return result;
        }
        Set<Long> visited = new LinkedHashSet<>();
        // Marking the root visited first stops a cycle back to the root from adding it as its own
        // descendant.
        visited.add(deptId);
        // 用游标遍历代替出队，列表只增不删
        ArrayList<Long> queue = new ArrayList<>();
        queue.add(deptId);
        // The size is read on every pass, so appended children are visited too, in breadth-first
        // order.
        for (int i = 0; i < queue.size(); i++) {
            Long current = queue.get(i);
            List<Long> childList = children.get(current);
            if (childList == null) {
                continue;
            }
            for (Long child : childList) {
                if (child == null) {
                    continue;
                }
                // 已访问的节点跳过，防止环导致死循环
                if (visited.add(child)) {
                    result.add(child);
                    queue.add(child);
                }
            }
        }
        return result;
    }

    // ==================== SQL 生成 ====================

    /**
     * 把解析结果转为读路径的条件片段（不含 WHERE）。
     *
     * @param scope      解析后的作用域
     * @param userId     当前用户 ID（用于 SELF 条件）
     * @param idColumn   主键列名
     * @param deptColumn 部门 ID 列名
     * @return 形如 {@code dept_id IN (1,2)} 或 {@code (dept_id IN (1) OR id = 9)} 的片段；不限返回 {@code null}
     * @throws IllegalArgumentException 列名含非法字符（防 SQL 注入）
     */
    public static @Nullable String toSql(ResolvedScope scope, Long userId, String idColumn,
                                         String deptColumn) {
        Objects.requireNonNull(scope, "scope");
        Objects.requireNonNull(userId, "userId");
        // Column names are validated before the unlimited check, so a bad name throws even when
        // null would be returned.
        String id = requireIdentifier(idColumn, "idColumn");
        String dept = requireIdentifier(deptColumn, "deptColumn");

        if (scope.unlimited()) {
            return null;
        }

        List<String> parts = new ArrayList<>(2);
        if (!scope.deptIds().isEmpty()) {
            StringBuilder ids = new StringBuilder();
            for (Long deptId : scope.deptIds()) {
                if (ids.length() > 0) {
                    ids.append(',');
                }
                // Values are Long, so only digits and a minus sign enter the SQL text.
                ids.append(deptId);
            }
            parts.add(dept + " IN (" + ids + ")");
        }
        if (scope.self()) {
            parts.add(id + " = " + userId);
        }

        // This is reached only for an empty scope.
        if (parts.isEmpty()) {
            // 无部门、非仅本人 → 恒假占位（拒绝全部）
            return denyAllSql(id);
        }
        // The parentheses keep the OR as one condition when it is ANDed into a query. Example:
        // departments {1,2}, SELF, user 9 gives "(dept_id IN (1,2) OR id = 9)".
        return parts.size() == 1 ? parts.get(0) : "(" + String.join(" OR ", parts) + ")";
    }

    /**
     * 拒绝全部（{@code <idColumn> = -1} 恒假）的占位 SQL。
     *
     * @param idColumn 主键列名
     * @return 拒绝全部片段
     * @throws IllegalArgumentException 列名含非法字符（防 SQL 注入）
     */
    public static String denyAllSql(String idColumn) {
        // Example: "id" gives "id = -1".
        return requireIdentifier(idColumn, "idColumn") + " = " + DENY_ALL_ID;
    }

    private static String requireIdentifier(String column, String name) {
        // Null, "dept id" or "1x" are rejected, because the name is placed into the SQL text as
        // is.
        if (column == null || !COLUMN_NAME.matcher(column).matches()) {
            throw new IllegalArgumentException("非法的 " + name + "（只允许字母/数字/下划线且不以数字开头）: " + column);
        }
        return column;
    }
}
