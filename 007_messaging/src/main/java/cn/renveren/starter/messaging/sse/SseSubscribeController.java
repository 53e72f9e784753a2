package cn.renveren.starter.messaging.sse;

import cn.renveren.starter.core.exception.BusinessException;
import cn.renveren.starter.core.exception.GlobalErrorCode;

import java.util.Set;

import org.jspecify.annotations.Nullable;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.servlet.mvc.method.annotation.SseEmitter;

/**
 * SSE 订阅端点。
 *
 * <p>暴露 {@code GET ${renveren.sse.path:/renveren/sse/subscribe}}，把调用方连接注册到 {@link SseEmitterManager}。
 * 前端不上送 userId，推送目标的组装由后端完成。
 *
 * <p><b>订阅身份：</b>
 * <ul>
 *   <li><b>有 {@code ticket}（非 null 且非空串）</b>：经 {@link SseTicketStore#consume(String) consume}
 *       取出并删除票据，取出值即订阅身份；票据不存在 / 已过期 / 已被消费一律得到
 *       {@link GlobalErrorCode#UNAUTHORIZED}，<b>不</b>回落到 {@link SseUserIdResolver}。</li>
 *   <li><b>无 {@code ticket}</b>：由 {@link SseUserIdResolver} 提供身份；为空同样得到
 *       {@link GlobalErrorCode#UNAUTHORIZED}。</li>
 * </ul>
 *
 * <p><b>推送目标集合：</b>由可选的 {@link SseAudienceResolver} 从身份派生；未提供时身份即唯一 audience。
 * 集合为空视为未授权。
 */
@RestController
public class SseSubscribeController {

    private final SseEmitterManager manager;
    private final SseUserIdResolver userIdResolver;
    private final SseTicketStore ticketStore;
    private final @Nullable SseAudienceResolver audienceResolver;

    /**
     * 无 {@link SseAudienceResolver} 的便捷构造：推送目标即唯一身份 audience。
     *
     * @param manager         SSE 连接管理器，不能为空
     * @param userIdResolver  订阅身份 resolver，不能为空（可返回空表示无身份）
     * @param ticketStore     一次性访问 ticket 存储，必须提供取出并删除能力
     */
    public SseSubscribeController(SseEmitterManager manager, SseUserIdResolver userIdResolver,
                                  SseTicketStore ticketStore) {
        // A null audience resolver selects the path in subscribe where the identity is the only
        // audience.
        this(manager, userIdResolver, ticketStore, null);
    }

    /**
     * @param manager          SSE 连接管理器，不能为空
     * @param userIdResolver   订阅身份 resolver，不能为空（可返回空表示无身份）
     * @param ticketStore      一次性访问 ticket 存储，必须提供取出并删除能力
     * @param audienceResolver 推送目标集合 resolver，可为空（空则推送目标即身份）
     */
    public SseSubscribeController(SseEmitterManager manager, SseUserIdResolver userIdResolver,
                                  SseTicketStore ticketStore,
                                  @Nullable SseAudienceResolver audienceResolver) {
        this.manager = manager;
        this.userIdResolver = userIdResolver;
        this.ticketStore = ticketStore;
        this.audienceResolver = audienceResolver;
    }

    /**
     * 建立 SSE 订阅连接并返回 {@link SseEmitter}。依据 ticket 或 resolver 得到订阅身份，
     * 随后按推送目标集合完成注册。
     *
     * @param ticket 可选的一次性票据；为空串视同未携带
     * @return 订阅连接对应的 {@link SseEmitter}，由 Spring 框架托管其生命周期
     */
    @GetMapping(value = "${renveren.sse.path:/renveren/sse/subscribe}", produces = "text/event-stream")
    public SseEmitter subscribe(@Nullable @RequestParam(value = "ticket", required = false) String ticket) {
        String userId;
        // An empty ticket string is treated as absent and falls through to the resolver.
        if (ticket != null && !ticket.isEmpty()) {
            // 取出并删除 ticket；不存在、过期或已消费时直接拒绝。
            userId = ticketStore.consume(ticket).orElseThrow(() -> new BusinessException(GlobalErrorCode.UNAUTHORIZED));
        } else {
            userId = userIdResolver.resolve().orElseThrow(() -> new BusinessException(GlobalErrorCode.UNAUTHORIZED));
        }
        // userId is non-null here because an Optional cannot hold null, so Set.of(userId) cannot
        // throw.
        Set<String> audiences = audienceResolver == null
                ? Set.of(userId) : audienceResolver.resolve(userId);
        // This is checked before connectAll, so an empty target set never reaches the manager and
        // the caller gets UNAUTHORIZED instead.
        if (audiences.isEmpty()) {
            throw new BusinessException(GlobalErrorCode.UNAUTHORIZED);
        }
        return manager.connectAll(audiences);
    }
}
