package cn.renveren.starter.messaging.sse;

import java.time.Duration;

import org.jspecify.annotations.Nullable;

/**
 * {@link SseStreamBridge} 的可调选项。封装桥接器的行为开关：
 * 超时、普通帧事件名、错误帧（事件名 / 语义前缀 / 是否发送），以及上下文传播。
 * {@link SseStreamBridge#errorEmitter(String)} /
 * {@link SseStreamBridge#stream(reactor.core.publisher.Flux)} 等无选项重载即使用 {@link #defaults()}。
 * 用建造者把「可选项」隔离出来，既能用默认行为，也能按需逐项改写。
 *
 * <p><b>默认值：</b> 无超时（{@code 0}）、普通帧为裸 {@code data:}、
 * 错误帧事件名 {@code error}、<b>生成中异常发固定「对话出错：」语义前缀错误帧</b>、开启上下文传播。
 * 需要改写时，通过 {@link Builder#errorPrefix(String)} / {@link Builder#errorEventEnabled(boolean)} 等显式设置即可。
 *
 * <p>构造与改写用 {@link #builder()}；超时支持 {@link java.time.Duration}（{@code null} 折算为
 * 不设超时）。实例不可变（final 字段）。
 */
public final class SseStreamOptions {

    /**
     * 默认超时（毫秒）：{@code 0}，即不设超时，由业务收尾（或客户端断开）兜底。
     */
    public static final long DEFAULT_TIMEOUT_MILLIS = 0L;

    /**
     * 默认普通帧事件名：空，发裸 {@code data:} 帧——客户端 {@code onmessage} 可直接消费。
     * 若指定非空事件名则改发具名 {@code event:} 帧，客户端须 {@code addEventListener(name)}。
     */
    public static final String DEFAULT_EVENT_NAME = "";

    /**
     * 默认错误帧事件名：{@code error}，错误帧以该具名事件写出。
     */
    public static final String DEFAULT_ERROR_EVENT_NAME = "error";

    /**
     * 默认错误前缀：「对话出错：」，拼在生成中异常的根因之前，随错误帧发出。
     * 可关闭错误帧（{@link #errorEventEnabled()} 置 {@code false}），或用自定义前缀。
     */
    public static final String DEFAULT_ERROR_PREFIX = "对话出错：";

    /**
     * 默认开启上下文传播（{@link #propagateContext()}）：仅当传播器携带内容时，
     * 才有捕获的上下文可跟到流式线程；否则为无操作。
     */
    public static final boolean DEFAULT_PROPAGATE_CONTEXT = true;

    /**
     * 默认开启生成中异常时的错误帧（{@link #errorEventEnabled()}），向客户端显示错误原因。
     * 可关闭，避免把异常文案当正文。
     */
    public static final boolean DEFAULT_ERROR_EVENT_ENABLED = true;

    /**
     * All fields are final and set only through build(), so an instance never changes after
     * construction.
     */
    private final long timeoutMillis;
    private final String eventName;
    private final String errorEventName;
    private final String errorPrefix;
    private final boolean propagateContext;
    private final boolean errorEventEnabled;

    private SseStreamOptions(long timeoutMillis,
                              String eventName,
                              String errorEventName,
                              String errorPrefix,
                              boolean propagateContext,
                              boolean errorEventEnabled) {
        this.timeoutMillis = timeoutMillis;
        this.eventName = eventName;
        this.errorEventName = errorEventName;
        this.errorPrefix = errorPrefix;
        this.propagateContext = propagateContext;
        this.errorEventEnabled = errorEventEnabled;
    }

    /**
     * 返回全部默认选项（无超时，裸 {@code data:} 帧，错误帧事件名 {@code error}，
     * 生成中异常发固定「对话出错：」语义前缀错误帧，开启上下文传播）：
     * {@code stream(flux)} 默认行为。
     *
     * @return 默认选项实例
     */
    public static SseStreamOptions defaults() {
        // Each call builds a fresh instance whose values all come from the DEFAULT_* constants.
        return builder().build();
    }

    /**
     * 创建一个可逐项改写的构造器。
     *
     * @return 新的 {@link Builder}
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * @return emitter 超时（毫秒）；{@link #DEFAULT_TIMEOUT_MILLIS} 表示不设超时
     */
    public long timeoutMillis() {
        return this.timeoutMillis;
    }

    /**
     * @return 普通 token 帧事件名；空串表示裸 {@code data:} 帧
     */
    public String eventName() {
        return this.eventName;
    }

    /**
     * @return 错误帧事件名；默认 {@code error}
     */
    public String errorEventName() {
        return this.errorEventName;
    }

    /**
     * @return 生成中异常时拼在根因之前的语义前缀；可为空串
     */
    public String errorPrefix() {
        return this.errorPrefix;
    }

    /**
     * @return 是否在异步边界传播上下文
     */
    public boolean propagateContext() {
        return this.propagateContext;
    }

    /**
     * @return 生成中异常时是否发错误帧到客户端
     */
    public boolean errorEventEnabled() {
        return this.errorEventEnabled;
    }

    /**
     * {@link SseStreamOptions} 的可逐项改写构造器，避免参数爆炸。
     */
    public static final class Builder {

        /**
         * The builder starts from the same defaults, so changing one option leaves all the others
         * at their default values.
         */
        private long timeoutMillis = DEFAULT_TIMEOUT_MILLIS;
        private String eventName = DEFAULT_EVENT_NAME;
        private String errorEventName = DEFAULT_ERROR_EVENT_NAME;
        private String errorPrefix = DEFAULT_ERROR_PREFIX;
        private boolean propagateContext = DEFAULT_PROPAGATE_CONTEXT;
        private boolean errorEventEnabled = DEFAULT_ERROR_EVENT_ENABLED;

        private Builder() {
        }

        /**
         * 设置超时（用 {@link Duration} 表达）。{@code null} 视为不设超时；负数按 0 处理。
         *
         * @param timeout 超时时长，允许为 null
         * @return 本构造器
         */
        public Builder timeout(@Nullable Duration timeout) {
            // Negative durations are clamped to 0, which means no timeout rather than an immediate
            // one. Duration.ofSeconds(-5) gives 0 and Duration.ofMillis(1500) gives 1500. toMillis
            // throws ArithmeticException for durations too large for a long.
            this.timeoutMillis = timeout == null ? 0L : Math.max(0L, timeout.toMillis());
            return this;
        }

        /**
         * 直接设置超时毫秒数（{@code 0}：不设超时）。
         *
         * @param timeoutMillis 超时毫秒；负数按不设超时处理
         * @return 本构造器
         */
        public Builder timeoutMillis(long timeoutMillis) {
            // The same clamp applies here: -1 becomes 0, which means no timeout.
            this.timeoutMillis = Math.max(0L, timeoutMillis);
            return this;
        }

        /**
         * 设置普通 token 帧事件名；空串（默认）发裸 {@code data:} 帧，非空发具名 {@code event:} 帧。
         *
         * @param eventName 事件名，允许为空串；null 折算为空串
         * @return 本构造器
         */
        public Builder eventName(@Nullable String eventName) {
            // A null value becomes "", the bare-data default. A non-empty value, whitespace
            // included, is kept and sent as the event name.
            this.eventName = eventName == null ? DEFAULT_EVENT_NAME : eventName;
            return this;
        }

        /**
         * 设置错误帧事件名。
         *
         * @param errorEventName 错误帧事件名，不能为空
         * @return 本构造器
         */
        public Builder errorEventName(String errorEventName) {
            // Blank names are rejected when set, with an IllegalArgumentException, so build()
            // never receives one.
            this.errorEventName = requireText(errorEventName, "errorEventName");
            return this;
        }

        /**
         * 设置生成中异常时拼在根因之前的语义前缀；空串即发纯文案错误帧。要完全静默，
         * 用 {@link #errorEventEnabled(boolean)} 关闭错误帧。
         *
         * @param errorPrefix 语义前缀，允许为空串；null 折算为空串
         * @return 本构造器
         */
        public Builder errorPrefix(@Nullable String errorPrefix) {
            // A null value here means no prefix at all, not DEFAULT_ERROR_PREFIX. This differs
            // from eventName, where null restores the default.
            this.errorPrefix = errorPrefix == null ? "" : errorPrefix;
            return this;
        }

        /**
         * 是否在异步边界传播上下文。
         *
         * @param propagateContext true 传播
         * @return 本构造器
         */
        public Builder propagateContext(boolean propagateContext) {
            this.propagateContext = propagateContext;
            return this;
        }

        /**
         * 是否在生成中异常时发错误帧给客户端；关闭即静默。
         *
         * @param errorEventEnabled true 发错误帧
         * @return 本构造器
         */
        public Builder errorEventEnabled(boolean errorEventEnabled) {
            this.errorEventEnabled = errorEventEnabled;
            return this;
        }

        /**
         * 构建不可变选项。
         *
         * @return {@link SseStreamOptions} 实例
         */
        public SseStreamOptions build() {
            // build() copies the current builder values. Setter calls made afterwards do not
            // change instances already built.
            return new SseStreamOptions(this.timeoutMillis,
                    this.eventName,
                    this.errorEventName,
                    this.errorPrefix,
                    this.propagateContext,
                    this.errorEventEnabled);
        }

        private static String requireText(String value, String field) {
            if (value == null || value.isBlank()) {
                throw new IllegalArgumentException(field + " 不能为空（SSE 事件名缺失会让客户端无法区分帧类型）");
            }
            return value;
        }
    }
}
