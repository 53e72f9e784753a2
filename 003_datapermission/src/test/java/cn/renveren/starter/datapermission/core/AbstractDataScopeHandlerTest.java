/*
 * Tests AbstractDataScopeHandler through a subclass whose user, super-admin flag, roles and
 * department tree are mutable fields. The read path builds an SQL condition from the role scopes
 * joined with OR. The write path checks one department against those scopes. A nested enter and
 * exit pair shows that DataPermissionContext tracks depth.
 */
package cn.renveren.starter.datapermission.core;

import static org.assertj.core.api.Assertions.assertThat;

import cn.renveren.starter.datapermission.core.DataScopeCalculator.RoleScope;
import cn.renveren.starter.datapermission.core.DataScopeCalculator.ScopeType;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.jspecify.annotations.Nullable;
import org.junit.jupiter.api.Test;

class AbstractDataScopeHandlerTest {

    /** A host handler: user 9 in department 1, with a tree 1 -> [2, 3], 2 -> [4]. */
    static class Handler extends AbstractDataScopeHandler {
        @Nullable Long userId = 9L;
        boolean superAdmin;
        boolean reenter;
        @Nullable String innerSql = "unset";
        List<RoleScope> roles = List.of(new RoleScope(ScopeType.DEPT_AND_CHILD, null), new RoleScope(ScopeType.SELF, null));

        @Override
        protected Optional<Long> currentUserId() {
            return Optional.ofNullable(userId);
        }

        @Override
        protected @Nullable Long currentUserDeptId() {
            return 1L;
        }

        @Override
        protected boolean isSuperAdmin(long userId) {
            return superAdmin;
        }

        @Override
        protected List<RoleScope> loadRoleScopes(long userId) {
            // With reenter set, getDataScopeSql is called again while roles are still loading;
            // readPath expects that inner call to return null.
            if (reenter) {
                innerSql = getDataScopeSql("inner", "sys_role");
            }
            return roles;
        }

        @Override
        protected Map<Long, List<Long>> loadDeptChildren() {
            return Map.of(1L, List.of(2L, 3L), 2L, List.of(4L));
        }
    }

    @Test
    void readPath() {
        Handler handler = new Handler();
        // DEPT_AND_CHILD from department 1 walks the tree to 1,2,3,4, SELF adds id = 9, and the
        // two parts are joined with OR.
        assertThat(handler.getDataScopeSql("m", "t")).isEqualTo("(dept_id IN (1,2,3,4) OR id = 9)");
        handler.reenter = true;
        handler.getDataScopeSql("m", "t");
        assertThat(handler.innerSql).isNull();
        handler.superAdmin = true;
        // A super admin gets null instead of a condition.
        assertThat(handler.getDataScopeSql("m", "t")).isNull();
        handler.userId = null;
        // With no current user, or with no roles, the condition is id = -1.
        assertThat(handler.getDataScopeSql("m", "t")).isEqualTo("id = -1");
        handler.userId = 9L;
        handler.superAdmin = false;
        handler.roles = List.of();
        assertThat(handler.getDataScopeSql("m", "t")).isEqualTo("id = -1");
    }

    @Test
    void writePath() {
        Handler handler = new Handler();
        assertThat(handler.isDeptWithinScope(4L)).isTrue();
        // Department 5 is not in the tree under 1.
        assertThat(handler.isDeptWithinScope(5L)).isFalse();
        // A null department is out of scope unless a role has ALL scope.
        assertThat(handler.isDeptWithinScope(null)).isFalse();
        handler.roles = List.of(new RoleScope(ScopeType.ALL, null));
        assertThat(handler.isDeptWithinScope(null)).isTrue();
        handler.userId = null;
        // Without a current user nothing is in scope, not even department 4.
        assertThat(handler.isDeptWithinScope(4L)).isFalse();
    }

    @Test
    void nestedContext() {
        DataPermissionContext.enter();
        DataPermissionContext.enter();
        DataPermissionContext.exit();
        // After two enters and one exit the context is still active, so each exit undoes one
        // enter.
        assertThat(DataPermissionContext.isActive()).isTrue();
        DataPermissionContext.exit();
        assertThat(DataPermissionContext.isActive()).isFalse();
    }
}
