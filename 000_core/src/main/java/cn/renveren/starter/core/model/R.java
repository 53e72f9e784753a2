package cn.renveren.starter.core.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import org.jspecify.annotations.Nullable;

/**
 * 统一响应信封：code、message、success，以及存在时的 data。
 *
 * @param <T> 数据类型
 */
@JsonPropertyOrder({"code", "message", "success", "data"})
@JsonInclude(JsonInclude.Include.NON_NULL)
public class R<T> {

    /** 成功码。 */
    public static final int SUCCESS_CODE = 200;

    private final int code;
    private final String message;
    private final @Nullable T data;

    private R(int code, String message, @Nullable T data) {
        this.code = code;
        this.message = message;
        this.data = data;
    }

    /** 成功响应。 */
    public static <T> R<T> ok(@Nullable T data) {
        return new R<>(SUCCESS_CODE, "success", data);
    }

    /** 失败响应。 */
    public static <T> R<T> fail(int code, String message) {
        return new R<>(code, message, null);
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public boolean isSuccess() {
        return code == SUCCESS_CODE;
    }

    public @Nullable T getData() {
        return data;
    }
}
