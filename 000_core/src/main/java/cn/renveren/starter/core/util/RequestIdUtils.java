package cn.renveren.starter.core.util;

import java.util.UUID;
import java.util.regex.Pattern;

import org.jspecify.annotations.Nullable;

/**
 * 请求 ID 工具：请求头名与清洗规则。
 */
public final class RequestIdUtils {

    /** 请求 ID 请求头。 */
    public static final String HEADER = "X-Request-Id";

    /** 合法请求 ID：1~64 位字母、数字、'-'、'_'、'.'。 */
    private static final Pattern VALID = Pattern.compile("[A-Za-z0-9._-]{1,64}");

    private RequestIdUtils() {
    }

    /**
     * 合法时原样返回，否则（null、空白、超长、含其它字符）生成新的随机 ID。
     *
     * @param requestId 传入的请求 ID
     * @return 可安全透传的请求 ID
     */
    public static String sanitizeOrGenerate(@Nullable String requestId) {
        if (requestId != null && VALID.matcher(requestId).matches()) {
            return requestId;
        }
        return UUID.randomUUID().toString().replace("-", "");
    }
}
