package cn.renveren.starter.messaging.sse;

import java.util.Set;

/**
 * 将 audience（目标用户 ID）解析为其在线 SSE session id 的接口。
 */
@FunctionalInterface
public interface SseAudienceResolver {

    /**
     * 解析 audience（目标用户 ID）的全部 SSE session id。
     *
     * @param audience 目标用户 ID
     * @return 该 audience 当下在线的 SSE session id 集合；空集表示该用户当前无活跃 session
     */
    Set<String> resolve(String audience);

}
