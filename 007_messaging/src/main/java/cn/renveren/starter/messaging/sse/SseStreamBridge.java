package cn.renveren.starter.messaging.sse;

import java.io.IOException;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.context.request.async.AsyncRequestNotUsableException;
import org.springframework.web.servlet.mvc.method.annotation.SseEmitter;

import reactor.core.Disposable;
import reactor.core.Disposables;
import reactor.core.publisher.Flux;

/**
 * 响应式流 → SSE 的桥接器。
 *
 * <p>把上游 token 流（{@link Flux Flux&lt;String&gt;}）桥接为 Servlet 模型的
 * {@link SseEmitter}：上游异步产 token，由订阅回调经 {@link SseEmitter#send} 逐帧写出。
 * 与具体 AI SDK / Provider 解耦（输入只是 {@code Flux<String>}）。
 *
 * <p>本桥接只管「token 流 → emitter」这条生命周期：逐帧发送、完成、带语义前缀的错误收尾，
 * 以及客户端断开 / 超时等边界下的<b>上游订阅资源释放</b>（{@link Disposable.Swap#dispose()}）。
 *
 * <p><b>起流即就绪：</b> {@link #stream} 先同步新建 emitter（生命周期回调就位），再订阅上游，
 * 写帧都发生在订阅回调里，因此总是返回非 null 的 emitter。
 *
 * <p><b>只管 HTTP 与输出，<strong>不感知业务语义</strong>：</b> 不识别任何业务终态令牌或领域概念。
 *
 * <p><b>上下文桥接：</b> 无参构造器使用 {@link SseContextPropagator#micrometerOrNoop()}。
 * 开启 {@link SseStreamOptions#propagateContext()} 时，在调用 {@link #stream} 的线程捕获上下文快照；
 * 快照携带内容时经 {@code contextWrite} 写入 Reactor 上下文，并在每帧 {@code send} 与终态收尾前
 * 把 {@link ThreadLocal} 还原到信号线程、执行完即复原。快照不携带内容时为无操作。测试或自定义基建可走
 * 包内构造器 {@code SseStreamBridge(SseContextPropagator)} 显式注入传播器。
 */
public class SseStreamBridge {

    private static final Logger log = LoggerFactory.getLogger(SseStreamBridge.class);

    /** Tomcat「写入到一半连接断开」的特征异常类名。 */
    private static final String CLIENT_ABORT_EXCEPTION_CLASS_NAME = "org.apache.catalina.connector.ClientAbortException";

    /** 客户端写侧断开的常见报错子串（小写比对），抑制误报级别；不依赖具体写流类。*/
    private static final List<String> DISCONNECT_MESSAGE_PATTERNS = List.of(
            "broken pipe", "connection reset", "connection aborted", "connection was aborted");

    /** 上下文传播器，捕获调用 {@link #stream} 线程上的上下文，跟到上游信号线程。*/
    private final SseContextPropagator contextPropagator;

    /**
     * 用默认的上下文传播器构造桥接器（{@link SseContextPropagator#micrometerOrNoop()}）。
     * 自动装配即用此无参构造。
     */
    public SseStreamBridge() {
        this(SseContextPropagator.micrometerOrNoop());
    }

    /**
     * 用显式的上下文传播器构造桥接器。测试与自定义基建走这里。
     *
     * @param contextPropagator 上下文传播器，不能为 null
     */
    SseStreamBridge(SseContextPropagator contextPropagator) {
        this.contextPropagator = Objects.requireNonNull(contextPropagator, "contextPropagator 不能为空");
    }

    /**
     * 写出已就绪的 token 流为 SSE，采用默认选项（{@link SseStreamOptions#defaults()}：无超时、
     * 裸 {@code data:} 帧、生成中异常发 {@code error} 帧、传播上下文）。
     *
     * @param flux token 流（如来自任意 AI SDK 的 token 流），不能为 null
     * @return 供 Controller 直接作为返回值的 {@link SseEmitter}，不为空
     */
    public SseEmitter stream(Flux<String> flux) {
        return stream(flux, SseStreamOptions.defaults());
    }

    /**
     * 写出已就绪的 token 流为 SSE，行为由 {@code options} 控制（见 {@link SseStreamOptions}）。
     *
     * @param flux    token 流（如来自任意 AI SDK 的 token 流），不能为 null
     * @param options 桥接选项（超时、帧事件名、错误前缀、上下文传播等），不能为 null
     * @return 已绑定上游的 {@link SseEmitter}，不为 null
     */
    public SseEmitter stream(Flux<String> flux, SseStreamOptions options) {
        Objects.requireNonNull(flux, "flux 不能为空");
        Objects.requireNonNull(options, "options 不能为空");
        // The emitter is created before subscribing. Its timeout, error and completion callbacks
        // are then registered before any upstream signal can reach it.
        SseEmitter emitter = createEmitter(options);

        // 在调用方线程捕获上下文快照；关闭传播时退化为 NOOP。
        SseContextPropagator.Snapshot snapshot =
                options.propagateContext() ? contextPropagator.capture() : SseContextPropagator.Snapshot.NOOP;

        // 先同步建好 emitter（生命周期回调就位），再订阅上游；写帧都发生在下方订阅回调里。
        // 若 dispose() 先于 update 发生，之后 update 进来的订阅会被立即释放。
        Disposable.Swap subscription = Disposables.swap();

        // 客户端断开 / 超时 → 停止继续 send 并释放上游，避免向已死连接写帧或在上游继续消耗资源。
        emitter.onTimeout(() -> {
            log.debug("[renveren-starter] SSE 连接超时，释放上游流式订阅");
            subscription.dispose();
        });
        emitter.onError(error -> {
            log.debug("[renveren-starter] SSE 连接异常，释放上游流式订阅", error);
            subscription.dispose();
        });
        // Completion fires for both our own complete() calls and container-side completion. A
        // second dispose() on the swap does nothing.
        emitter.onCompletion(subscription::dispose);

        // 逐帧转发，并把「完成 / 错误」这两个终止信号显式 hook 到 emitter 上：
        // 上游一旦结束或出错，emitter 得被明确告知结束，否则连接悬空。
        Flux<String> pipeline = flux
                .doOnNext(token -> sendToken(emitter, token, options, snapshot, subscription))
                .doOnComplete(() -> {
                    // complete() runs inside the restored context. The dispose() that follows does
                    // nothing if a callback already disposed the swap.
                    runInContext(snapshot, emitter::complete);
                    subscription.dispose();
                });
        if (snapshot.carriesContext()) {
            // 把快照写入 Reactor 上下文，跟到订阅 + 信号链。
            // 仅当快照携带内容时才接通 contextWrite，noop 下不引入无谓的算子开销。
            pipeline = pipeline.contextWrite(context -> snapshot.enrich(context));
        }

        // The error consumer is the only place upstream errors are handled: it sends the optional
        // error frame and completes the emitter. If the swap was already disposed, for example by
        // a timeout, this new subscription is disposed as soon as it is stored.
        subscription.update(pipeline.subscribe(null, error -> failStream(emitter, error, options, snapshot, subscription)));
        return emitter;
    }

    /**
     * 直接产出一个已终结的错误 SSE emitter（一条错误帧后即完成），不去订阅任何上游，
     * 用于流启动前就失败的场景，把语义信息交给前端。
     * 采用默认选项，事件名 {@code error}。
     *
     * @param message 错误文案，不能为 null
     * @return 已完成（带一条错误帧）的 {@link SseEmitter}，不为 null
     */
    public static SseEmitter errorEmitter(String message) {
        return errorEmitter(message, SseStreamOptions.defaults());
    }

    /**
     * 直接产出一个已终结的错误 SSE emitter（一条错误帧后即完成），不去订阅任何上游。
     *
     * @param message 错误文案，不能为 null
     * @param options 桥接选项（错误帧事件名、超时等），不能为 null
     * @return 已完成（带一条错误帧）的 {@link SseEmitter}，不为 null
     */
    public static SseEmitter errorEmitter(String message, SseStreamOptions options) {
        Objects.requireNonNull(message, "message 不能为空");
        Objects.requireNonNull(options, "options 不能为空");
        // This method is static and so does not go through createEmitter. Overriding createEmitter
        // does not affect it.
        SseEmitter emitter = new SseEmitter(options.timeoutMillis());
        // The frame must be sent before complete(), because the emitter takes no further sends
        // once completed.
        sendErrorFrame(emitter, message, options);
        emitter.complete();
        return emitter;
    }

    /**
     * 新建 {@link SseEmitter}。须在调用方线程同步创建，保证返回前生命周期回调已就位；
     * 子类（如单测）可覆写以注入会抛错的 emitter。
     *
     * @param options 桥接选项（携带超时），不能为 null
     * @return 新建的 {@link SseEmitter}
     */
    SseEmitter createEmitter(SseStreamOptions options) {
        return new SseEmitter(options.timeoutMillis());
    }

    /**
     * 发送一条错误帧，不让写失败无声吞异常——仅发送失败时打日志；客户端写侧断开降级为 debug。
     *
     * @param emitter 目标 emitter，不能为 null
     * @param message 错误文案，不能为 null
     * @param options 桥接选项（错误帧事件名），不能为 null
     */
    static void sendErrorFrame(SseEmitter emitter, String message, SseStreamOptions options) {
        try {
            // Every exception from send is caught here, so callers never need their own try/catch
            // around an error frame.
            emitter.send(errorFrame(message, options));
        } catch (Exception e) {
            if (isClientDisconnectOnWrite(e)) {
                log.debug("[renveren-starter] SSE 错误帧发送失败（客户端已断开：{}）", rootMessage(e));
            } else {
                log.warn("[renveren-starter] SSE 错误帧发送失败", e);
            }
        }
    }

    /**
     * 构建普通 token 帧：命名事件用具名 {@code event:}（客户端可 {@code addEventListener(name)}），
     * 默认则为裸 {@code data:}。
     *
     * @param token   token 文本，不能为 null
     * @param options 桥接选项（普通帧事件名），不能为 null
     * @return 构建完成的普通 token 帧
     */
    static SseEmitter.SseEventBuilder tokenFrame(String token, SseStreamOptions options) {
        // Only the exact empty string yields a bare data frame. Any other value, even whitespace,
        // is written as the event name.
        if (options.eventName().isEmpty()) {
            return SseEmitter.event().data(token);
        }
        return SseEmitter.event().name(options.eventName()).data(token);
    }

    /**
     * 构建错误帧（使用错误帧事件名，便于客户端与正常 token 区分）。
     *
     * @param message 错误文案，不能为 null
     * @param options 桥接选项（错误帧事件名），不能为 null
     * @return 构建完成的错误帧
     */
    static SseEmitter.SseEventBuilder errorFrame(String message, SseStreamOptions options) {
        return SseEmitter.event()
                .name(options.errorEventName())
                .data(message);
    }

    /**
     * 返回异常链中最底层（最内部）的 {@code message}；无 message 时退化为最底层异常的简名。
     * 用于断开降级日志的裸原因，以及把用户可读的出错原因追加到错误前缀之后。
     *
     * @param error 异常，不能为 null
     * @return 根因文案（非 null，不为空）
     */
    public static String rootMessage(Throwable error) {
        Objects.requireNonNull(error, "error 不能为空");
        Throwable current = error;
        // This walks to the innermost cause. For example, RuntimeException("wrap",
        // IOException("Broken pipe")) yields "Broken pipe".
        @Nullable Throwable cause = current.getCause();
        while (cause != null) {
            current = cause;
            cause = current.getCause();
        }
        String message = current.getMessage();
        // A null or blank message falls back to the simple class name, so new
        // IllegalStateException() yields "IllegalStateException".
        return message == null || message.isBlank() ? current.getClass().getSimpleName() : message;
    }

    /** 逐帧发送一条普通 token；写失败记日志、释放上游订阅、收尾 emitter。 */
    private static void sendToken(SseEmitter emitter, String token, SseStreamOptions options,
                                   SseContextPropagator.Snapshot snapshot, Disposable.Swap subscription) {
        runInContext(snapshot, () -> {
            try {
                emitter.send(tokenFrame(token, options));
            } catch (Exception e) {
                if (isClientDisconnectOnWrite(e)) {
                    log.debug("[renveren-starter] SSE 流式帧发送失败（客户端已断开：{}），释放上游订阅", rootMessage(e));
                } else {
                    log.warn("[renveren-starter] SSE 流式帧发送失败，释放上游订阅", e);
                }
                // Upstream is cancelled first so no further tokens reach the failed connection.
                // complete() then ends the response, and the completion callback's second
                // dispose() does nothing.
                subscription.dispose();
                emitter.complete();
            }
        });
    }

    /** 上游错误时收尾：按需发一条错误帧告知客户端，并释放上游流式订阅。 */
    private static void failStream(SseEmitter emitter, Throwable error, SseStreamOptions options,
                                    SseContextPropagator.Snapshot snapshot, Disposable.Swap subscription) {
        runInContext(snapshot, () -> {
            // Upstream errors use the strict check with no message heuristic. An ordinary upstream
            // IOException saying "connection reset" therefore still reaches the client as an error
            // frame.
            if (isClientDisconnectFromUpstream(error)) {
                log.debug("[renveren-starter] SSE 客户端已断开，跳过错误帧并释放上游订阅：{}", rootMessage(error));
            } else {
                log.error("[renveren-starter] SSE 流式响应失败，将发送错误帧并释放上游订阅", error);
                if (options.errorEventEnabled()) {
                    // With the default prefix and a root cause of "Read timed out", the frame data
                    // is "对话出错：Read timed out".
                    sendErrorFrame(emitter, options.errorPrefix() + rootMessage(error), options);
                }
            }
            // The order matches sendToken: release upstream first, then end the response, in both
            // the disconnect and the real-error branch.
            subscription.dispose();
            emitter.complete();
        });
    }

    /**
     * 判定上游错误是否为客户端断开——只认 Spring 的 {@link AsyncRequestNotUsableException}
     * 与 Tomcat 的 {@code ClientAbortException}（按类名）。不做任何消息启发式，避免误吞真实应用错误。
     *
     * @param error 上游错误
     * @return {@code true}=客户端断开（跳过发送）；{@code false}=真实错误（发送错误帧）
     */
    static boolean isClientDisconnectFromUpstream(Throwable error) {
        return matchesClientDisconnect(error, false);
    }

    /**
     * 判定从 {@link SseEmitter#send} 抛出的错误是否为<b>写响应流</b>时的客户端断开。
     * 在 {@link #isClientDisconnectFromUpstream} 的类型/类名命中基础上，额外启发式匹配
     * 客户端断开在 IO 层的常见报错文案（"connection reset"/"broken pipe"/"connection aborted"/
     * "connection was aborted"），仅对 {@link IOException} 应用，不依赖具体写流类。
     *
     * @param error 写侧错误
     * @return {@code true}=客户端断开（降级日志）；{@code false}=真实写错误（warn）
     */
    static boolean isClientDisconnectOnWrite(Throwable error) {
        return matchesClientDisconnect(error, true);
    }

    /**
     * 遍历异常因果链，命中 Spring 类型（{@link AsyncRequestNotUsableException}）、Tomcat 原始类名
     * （{@code ClientAbortException}）或（可选的）{@link IOException} 消息启发式任一项即判定为客户端断开。
     * 不识别业务语义。
     *
     * @param error               待判定的异常
     * @param useMessageHeuristic 是否对 {@link IOException} 启用客户端断开消息启发式（写路径为 {@code true}）
     * @return {@code true}=链上存在客户端断开
     */
    private static boolean matchesClientDisconnect(Throwable error, boolean useMessageHeuristic) {
        Objects.requireNonNull(error, "error 不能为空");
        @Nullable Throwable current = error;
        while (current != null) {
            if (current instanceof AsyncRequestNotUsableException) {
                return true;
            }
            // Exact name equality matches only that class itself, not subclasses.
            if (CLIENT_ABORT_EXCEPTION_CLASS_NAME.equals(current.getClass().getName())) {
                return true;
            }
            if (useMessageHeuristic
                    && current instanceof IOException
                    && matchesDisconnectMessage(current.getMessage())) {
                return true;
            }
            // This stops on a cause that points to itself; without the check the loop would never
            // end on such an exception.
            if (current == current.getCause()) {
                break;
            }
            current = current.getCause();
        }
        return false;
    }

    /** 客户端断开在 IO 层的常见报错文案（小写包含比对）；仅归入"客户端走了"降级日志。 */
    private static boolean matchesDisconnectMessage(@Nullable String message) {
        if (message == null) {
            return false;
        }
        // Locale.ROOT keeps the lowercase mapping independent of the default locale, so ASCII
        // patterns match the same way everywhere.
        String lower = message.toLowerCase(Locale.ROOT);
        for (String pattern : DISCONNECT_MESSAGE_PATTERNS) {
            if (lower.contains(pattern)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 在恢复的上下文中执行一段工作——把 {@code snapshot} 记录的上下文还原到当前
     * 信号线程，执行完即复原。用于 token 发送与终态收尾（{@code complete} / 错误帧 {@code send}）。
     * noop 快照的 {@code restore} 是空操作。
     *
     * @param snapshot 上下文快照（来自调用方线程捕获）
     * @param action   在恢复的上下文内执行的工作
     */
    private static void runInContext(SseContextPropagator.Snapshot snapshot, Runnable action) {
        // The scope is closed even if the action throws, so the signal thread's ThreadLocals are
        // always restored afterwards.
        try (SseContextPropagator.Snapshot.Scope scope = snapshot.restore()) {
            action.run();
        }
    }
}
