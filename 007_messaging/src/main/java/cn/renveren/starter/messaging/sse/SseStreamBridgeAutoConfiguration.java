package cn.renveren.starter.messaging.sse;

import org.springframework.boot.autoconfigure.AutoConfiguration;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnWebApplication;
import org.springframework.context.annotation.Bean;
import org.springframework.web.servlet.mvc.method.annotation.SseEmitter;

import reactor.core.publisher.Flux;

/**
 * 响应式流 → SSE 桥接器自动装配。
 *
 * <p><b>门控——仅 servlet web 且类路径上有 {@link Flux} 与 {@link SseEmitter} 时生效；纯 reactive web 不装。</b>
 * {@link SseStreamBridge} 把上游 {@code Flux} 桥接为 Servlet 模型的 {@link SseEmitter}，只服务 Spring MVC，
 * 故须 {@link ConditionalOnWebApplication SERVLET} 把 WebFlux 应用排除，避免注册一个无人消费的 bean。
 */
@AutoConfiguration
@ConditionalOnClass({Flux.class, SseEmitter.class})
@ConditionalOnWebApplication(type = ConditionalOnWebApplication.Type.SERVLET)
public class SseStreamBridgeAutoConfiguration {

    /**
     * 下游若自定 {@link SseStreamBridge}，本桥接器退让。
     * 默认实例使用 {@link SseContextPropagator#micrometerOrNoop()} 传播上下文。
     *
     * @return 本方法注册的 {@link SseStreamBridge}
     */
    @Bean
    @ConditionalOnMissingBean
    public SseStreamBridge sseStreamBridge() {
        // @ConditionalOnMissingBean matches on the return type. Any SseStreamBridge bean the
        // application defines, including a subclass, replaces this one, which uses the default
        // propagator.
        return new SseStreamBridge();
    }
}
