package cn.renveren.starter.gateway.filter;

import java.util.ArrayList;
import java.util.List;

import org.jspecify.annotations.Nullable;
import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * 内部端点路径阻断配置（{@code renveren.gateway.internal-path-block}）。
 *
 * <p>{@link #enabled} 默认 {@code true}；默认模式 {@code /**\/internal/**} 表示任意层级下的
 * {@code internal} 段及其后代；{@link #notFoundStatus} 默认 {@code 404}。</p>
 */
@ConfigurationProperties(prefix = InternalPathBlockProperties.PREFIX)
public class InternalPathBlockProperties {

    /** 属性前缀。 */
    public static final String PREFIX = "renveren.gateway.internal-path-block";

    /**
     * 默认阻断模式：任意层级下的 {@code internal} 段及其后代，由 {@link InternalPathBlockGlobalFilter}
     * 拆分为任意层级匹配。
     */
    public static final String DEFAULT_PATH_PATTERN = "/**/internal/**";

    /** 默认拒绝状态码。 */
    public static final int DEFAULT_NOT_FOUND_STATUS = 404;

    private boolean enabled = true;

    /**
     * This is a mutable list, so binding can modify or replace it. The filter compiles it once in
     * its constructor, so later changes have no effect.
     */
    private List<String> pathPatterns = new ArrayList<>(List.of(DEFAULT_PATH_PATTERN));

    /**
     * Values outside 100–599 are rejected when the filter is constructed.
     */
    private int notFoundStatus = DEFAULT_NOT_FOUND_STATUS;

    /**
     * 是否启用内部端点路径阻断，默认 {@code true}。
     */
    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * 返回阻断路径模式列表。
     *
     * @return 非 null 的路径模式列表
     */
    public List<String> getPathPatterns() {
        return pathPatterns;
    }

    /**
     * 设置阻断路径模式列表；{@code null} 兜底为空的可变列表。
     *
     * @param pathPatterns 阻断路径模式；可为 {@code null}
     */
    public void setPathPatterns(@Nullable List<String> pathPatterns) {
        // A null value gives an empty list, which makes the filter block nothing and log a
        // warning.
        this.pathPatterns = pathPatterns == null ? new ArrayList<>() : pathPatterns;
    }

    public int getNotFoundStatus() {
        return notFoundStatus;
    }

    public void setNotFoundStatus(int notFoundStatus) { this.notFoundStatus = notFoundStatus; }
}
