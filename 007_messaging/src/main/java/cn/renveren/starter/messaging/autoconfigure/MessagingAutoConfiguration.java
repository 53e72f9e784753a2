/*
 * Wires up mail sending and server-sent events. A MailService is created only when the host
 * supplies a MailConfigProvider. In servlet web applications the nested configuration adds an
 * SseEmitterManager unless the host defines one. When a StringRedisTemplate bean exists, it also
 * adds a Redis fanout bridge, a listener container that feeds the fanout channel into the manager,
 * and a Redis ticket store. The subscribe controller appears only when both a user-id resolver and
 * a ticket store exist. Ordering after the Redis auto-configuration lets the StringRedisTemplate
 * conditions see Boot's template.
 */
package cn.renveren.starter.messaging.autoconfigure;

import cn.renveren.starter.messaging.mail.MailConfigProvider;
import cn.renveren.starter.messaging.mail.MailService;
import cn.renveren.starter.messaging.sse.RedisSseFanoutBridge;
import cn.renveren.starter.messaging.sse.RedisSseTicketStore;
import cn.renveren.starter.messaging.sse.SseAudienceResolver;
import cn.renveren.starter.messaging.sse.SseEmitterManager;
import cn.renveren.starter.messaging.sse.SseFanoutBridge;
import cn.renveren.starter.messaging.sse.SseFanoutCodec;
import cn.renveren.starter.messaging.sse.SseFanoutSubscriber;
import cn.renveren.starter.messaging.sse.SseSubscribeController;
import cn.renveren.starter.messaging.sse.SseTicketStore;
import cn.renveren.starter.messaging.sse.SseUserIdResolver;
import cn.renveren.starter.messaging.sse.TextSseFanoutCodec;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.boot.autoconfigure.AutoConfiguration;
import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnWebApplication;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.data.redis.connection.RedisConnectionFactory;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.data.redis.listener.ChannelTopic;
import org.springframework.data.redis.listener.RedisMessageListenerContainer;

/**
 * 消息自动配置：servlet web 应用中的 SSE 推送（有 Redis 时跨实例扇出与订阅票据），以及邮件服务。
 */
@AutoConfiguration(afterName = "org.springframework.boot.data.redis.autoconfigure.DataRedisAutoConfiguration")
public class MessagingAutoConfiguration {

    /** SSE 扇出频道。 */
    public static final String SSE_FANOUT_CHANNEL = "renveren:sse:fanout";

    /** SSE 订阅票据键前缀。 */
    public static final String SSE_TICKET_KEY_PREFIX = "renveren:sse:ticket:";

    /**
     * Stays outside the nested SSE configuration, so mail is offered in any application type.
     */
    @Bean
    @ConditionalOnBean(MailConfigProvider.class)
    @ConditionalOnMissingBean
    public MailService mailService(MailConfigProvider mailConfigProvider) {
        return new MailService(mailConfigProvider);
    }

    /**
     * Nested so that every SSE bean is considered only in servlet web applications.
     */
    @Configuration(proxyBeanMethods = false)
    @ConditionalOnWebApplication(type = ConditionalOnWebApplication.Type.SERVLET)
    static class SseConfiguration {

        // The Redis beans come first: bean methods register in declaration order, so the ticket
        // store is known when the controller's @ConditionalOnBean is evaluated.
        @Bean
        @ConditionalOnBean(StringRedisTemplate.class)
        @ConditionalOnMissingBean
        public SseFanoutBridge sseFanoutBridge(StringRedisTemplate redisTemplate) {
            // Publishes on the same channel constant the listener container below subscribes to,
            // which keeps the sending and receiving sides paired.
            return new RedisSseFanoutBridge(redisTemplate, SSE_FANOUT_CHANNEL);
        }

        /**
         * The missing-bean check is by name only. A host bean named sseFanoutListenerContainer
         * replaces this one, while differently named RedisMessageListenerContainer beans do not.
         */
        @Bean
        @ConditionalOnBean(StringRedisTemplate.class)
        @ConditionalOnMissingBean(name = "sseFanoutListenerContainer")
        public RedisMessageListenerContainer sseFanoutListenerContainer(RedisConnectionFactory connectionFactory,
                                                                        SseEmitterManager manager,
                                                                        SseFanoutBridge bridge) {
            // Returned as a bean so the context runs the container's initialization and lifecycle.
            // Without that, it would never start listening.
            RedisMessageListenerContainer container = new RedisMessageListenerContainer();
            container.setConnectionFactory(connectionFactory);
            // The subscriber is given the bridge's instance id along with the manager that
            // receives incoming messages.
            container.addMessageListener(new SseFanoutSubscriber(manager, bridge.instanceId()),
                    new ChannelTopic(SSE_FANOUT_CHANNEL));
            return container;
        }

        @Bean
        @ConditionalOnBean(StringRedisTemplate.class)
        @ConditionalOnMissingBean
        public SseTicketStore sseTicketStore(StringRedisTemplate redisTemplate) {
            return new RedisSseTicketStore(redisTemplate, SSE_TICKET_KEY_PREFIX);
        }

        @Bean
        @ConditionalOnMissingBean
        public SseEmitterManager sseEmitterManager(ObjectProvider<SseFanoutCodec> codec,
                                                   ObjectProvider<SseFanoutBridge> bridge) {
            // Falls back to a new TextSseFanoutCodec when no codec bean exists. Without a bridge
            // bean, getIfAvailable() yields null, and the manager receives that null.
            return new SseEmitterManager(codec.getIfAvailable(TextSseFanoutCodec::new), bridge.getIfAvailable());
        }

        @Bean
        @ConditionalOnBean({SseUserIdResolver.class, SseTicketStore.class})
        @ConditionalOnMissingBean
        public SseSubscribeController sseSubscribeController(SseEmitterManager manager, SseUserIdResolver userIdResolver,
                                                             SseTicketStore ticketStore,
                                                             ObjectProvider<SseAudienceResolver> audienceResolver) {
            // The audience resolver is optional and is passed as null when the host defines none.
            return new SseSubscribeController(manager, userIdResolver, ticketStore, audienceResolver.getIfAvailable());
        }
    }
}
