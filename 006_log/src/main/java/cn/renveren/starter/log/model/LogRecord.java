/*
 * Mutable holder for the module, description and request URI of one operation log entry. Every
 * field may be null and none is validated, so the host fills in whatever it has before passing the
 * record to a LogDao.
 */
package cn.renveren.starter.log.model;

import org.jspecify.annotations.Nullable;

/**
 * 操作日志实体，由宿主装配字段后交给 {@link cn.renveren.starter.log.dao.LogDao}。
 */
public class LogRecord {

    /** 所属模块。 */
    private @Nullable String module;

    /** 操作描述。 */
    private @Nullable String description;

    /** 请求 URI。 */
    private @Nullable String requestUri;

    public @Nullable String getModule() {
        return module;
    }

    public void setModule(@Nullable String module) {
        this.module = module;
    }

    public @Nullable String getDescription() {
        return description;
    }

    public void setDescription(@Nullable String description) {
        this.description = description;
    }

    public @Nullable String getRequestUri() {
        return requestUri;
    }

    public void setRequestUri(@Nullable String requestUri) {
        this.requestUri = requestUri;
    }
}
