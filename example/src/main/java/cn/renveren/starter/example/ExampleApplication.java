/*
 * Runs the servlet example, letting auto-configuration build the starters. It supplies two beans
 * they wait for: an SSE user resolver that reads a request header, and a mail config provider
 * built from properties.
 */
package cn.renveren.starter.example;

import cn.renveren.starter.messaging.mail.MailConfig;
import cn.renveren.starter.messaging.mail.MailConfigProvider;
import cn.renveren.starter.messaging.sse.SseUserIdResolver;

import java.util.Optional;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Bean;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * 示例应用：加载全部 servlet 侧 starter，只提供自动配置所等待的宿主 Bean。
 */
@SpringBootApplication
public class ExampleApplication {

    /** 订阅身份请求头。 */
    public static final String USER_HEADER = "X-User-Id";

    public static void main(String[] args) {
        SpringApplication.run(ExampleApplication.class, args);
    }

    /** 订阅身份：取自请求头 {@value #USER_HEADER}。 */
    @Bean
    public SseUserIdResolver sseUserIdResolver() {
        // Outside a servlet request there are no ServletRequestAttributes, so the resolver returns
        // empty. A blank header is treated the same as a missing one.
        return () -> RequestContextHolder.getRequestAttributes() instanceof ServletRequestAttributes attributes
                ? Optional.ofNullable(attributes.getRequest().getHeader(USER_HEADER)).filter(id -> !id.isBlank())
                : Optional.empty();
    }

    /** 邮件配置：SMTP 主机与端口取自 {@code example.mail.*}。 */
    @Bean
    public MailConfigProvider mailConfigProvider(@Value("${example.mail.host}") String host,
                                                 @Value("${example.mail.port}") int port,
                                                 @Value("${example.mail.from}") String from) {
        // Built once at startup; the provider returns this same instance on every call.
        MailConfig config = new MailConfig(host, port, null, null, from);
        return () -> config;
    }
}
