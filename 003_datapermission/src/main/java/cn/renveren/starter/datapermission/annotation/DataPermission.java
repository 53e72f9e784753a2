package cn.renveren.starter.datapermission.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 数据权限注解：可标注在方法或类上，声明该方法/类下查询的数据权限策略。
 */
@Documented
@Target({ElementType.METHOD, ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
public @interface DataPermission {

    /**
     * 是否忽略数据权限过滤。
     * <ul>
     *   <li>{@code true}：不拼接数据权限 SQL；</li>
     *   <li>{@code false}（默认）：应用数据权限策略。</li>
     * </ul>
     */
    boolean ignore() default false;
}
