package cn.renveren.starter.tenant.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 忽略租户过滤注解（方法或类级别）
 * <p>
 *
 * <pre>{@code
 * @TenantIgnore
 * public List<Tenant> listAllTenants() {
 *     return tenantMapper.listAll();
 * }
 * }</pre>
 */
@Documented
@Target({ElementType.METHOD, ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
public @interface TenantIgnore {

}
