/*
 * Boots the auto-configured application on a random port, with an in-process GreenMail SMTP
 * server, and checks the messaging starter over real HTTP. The tests cover SSE subscription by
 * header or by ticket with user and broadcast pushes, fan-out through Redis between two emitter
 * managers, the frames written by SseStreamBridge, and mail sent through MailUtils. App supplies
 * an identity resolver that reads the X-User-Id header, a mail config pointing at GreenMail, and
 * two endpoints for the stream tests. All tests share one context, so connections opened by one
 * test can still be registered during another.
 */
package cn.renveren.starter.messaging.sse;

import static org.assertj.core.api.Assertions.assertThat;

import cn.renveren.starter.messaging.autoconfigure.MessagingAutoConfiguration;
import cn.renveren.starter.messaging.mail.MailConfig;
import cn.renveren.starter.messaging.mail.MailConfigProvider;
import cn.renveren.starter.messaging.util.MailUtils;
import cn.renveren.starter.messaging.util.PushUtils;

import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetupTest;

import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;

import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Optional;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.awaitility.Awaitility;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.data.redis.connection.RedisConnectionFactory;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.data.redis.listener.ChannelTopic;
import org.springframework.data.redis.listener.RedisMessageListenerContainer;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;
import org.springframework.web.servlet.mvc.method.annotation.SseEmitter;

import reactor.core.publisher.Flux;

// Open subscriptions would hold a graceful shutdown for its whole timeout.
@SpringBootTest(classes = MessagingTest.App.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT,
        properties = "server.shutdown=immediate")
class MessagingTest {

    @RegisterExtension
    static final GreenMailExtension MAIL = new GreenMailExtension(ServerSetupTest.SMTP.dynamicPort());

    @Configuration(proxyBeanMethods = false)
    @EnableAutoConfiguration
    @RestController
    static class App {

        /** The user id from the X-User-Id header, as a host's resolver would read its own identity. */
        @Bean
        SseUserIdResolver sseUserIdResolver() {
            // currentRequestAttributes is bound to the servlet thread handling the request and
            // throws outside a request. A missing header gives an empty Optional, which is the
            // anonymous case pushReachesSubscribers expects to be refused.
            return () -> Optional.ofNullable(((ServletRequestAttributes) RequestContextHolder.currentRequestAttributes())
                    .getRequest().getHeader("X-User-Id"));
        }

        @Bean
        MailConfigProvider mailConfigProvider() {
            // The port is read each time the provider is called, so the config follows whatever
            // free port GreenMail bound.
            return () -> new MailConfig("127.0.0.1", MAIL.getSmtp().getPort(), null, null, "noreply@renveren.cn");
        }

        @GetMapping("/test/stream")
        SseEmitter stream(@RequestParam boolean fail, SseStreamBridge bridge) {
            Flux<String> tokens = Flux.just("a", "b");
            // With fail=true the two tokens are followed by an error, which lets
            // streamBridgeWritesFrames check what the bridge writes after data has already been
            // sent.
            return bridge.stream(fail ? tokens.concatWith(Flux.error(new IllegalStateException("boom"))) : tokens);
        }

        @GetMapping("/test/error")
        SseEmitter error() {
            return SseStreamBridge.errorEmitter("不可用");
        }
    }

    @LocalServerPort
    int port;

    @Autowired
    StringRedisTemplate redis;

    @Autowired
    SseTicketStore tickets;

    private final HttpClient http = HttpClient.newHttpClient();

    private HttpRequest.Builder request(String path) {
        // Uses the random port injected through LocalServerPort.
        return HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + path));
    }

    /**
     * Opens a subscription and collects its frames, each as its lines joined by a space. The
     * response headers arrive with the first event, so the request is sent asynchronously.
     */
    private BlockingQueue<String> subscribe(HttpRequest request) {
        BlockingQueue<String> frames = new LinkedBlockingQueue<>();
        // The body is read line by line on another thread until the server closes the stream. A
        // blank line ends a frame, which is then trimmed and queued. For example, the lines
        // "event:greet" and "data: hi alice" become "event:greet data: hi alice".
        http.sendAsync(request, HttpResponse.BodyHandlers.ofLines()).thenAcceptAsync(response -> {
            StringBuilder frame = new StringBuilder();
            response.body().forEach(line -> {
                if (line.isEmpty()) {
                    frames.add(frame.toString().trim());
                    frame.setLength(0);
                } else {
                    frame.append(line).append(' ');
                }
            });
        });
        return frames;
    }

    private BlockingQueue<String> subscribeAs(String user) throws Exception {
        BlockingQueue<String> frames = subscribe(request("/renveren/sse/subscribe").header("X-User-Id", user).build());
        // The request is asynchronous, so the test waits until the server has registered the
        // connection. A push sent earlier would find no emitter for the user.
        Awaitility.await().until(() -> PushUtils.isOnline(user));
        return frames;
    }

    private static String next(BlockingQueue<String> frames) throws InterruptedException {
        // Returns null when no frame arrives within ten seconds, so the following isEqualTo fails
        // instead of hanging the test.
        return frames.poll(10, TimeUnit.SECONDS);
    }

    @Test
    void pushReachesSubscribers() throws Exception {
        BlockingQueue<String> alice = subscribeAs("alice");
        BlockingQueue<String> bob = subscribeAs("bob");
        // Checks at least two rather than exactly two, because the shared context may still hold
        // subscriptions opened by other tests.
        assertThat(PushUtils.onlineCount()).isGreaterThanOrEqualTo(2);
        assertThat(PushUtils.isOnline("carol")).isFalse();

        PushUtils.sendToUser("alice", "greet", "hi alice");
        PushUtils.broadcast("notice", "all");
        // Alice gets her direct push and then the broadcast, in send order; Bob gets only the
        // broadcast.
        assertThat(next(alice)).isEqualTo("event:greet data: hi alice");
        assertThat(next(alice)).isEqualTo("event:notice data: all");
        assertThat(next(bob)).isEqualTo("event:notice data: all");

        // The ticket is saved straight into the store and then used with no header. Dave becoming
        // online shows that the ticket resolved to its user id.
        tickets.save("t-1", "dave", Duration.ofMinutes(1));
        subscribe(request("/renveren/sse/subscribe?ticket=t-1").build());
        Awaitility.await().until(() -> PushUtils.isOnline("dave"));
        // The first subscription consumed the ticket, so reusing it must fail with a 4xx or 5xx
        // status.
        HttpResponse<Void> reused = http.send(request("/renveren/sse/subscribe?ticket=t-1").build(),
                HttpResponse.BodyHandlers.discarding());
        assertThat(reused.statusCode()).isGreaterThanOrEqualTo(400);
        // A request with neither a header nor a ticket is refused.
        HttpResponse<Void> anonymous = http.send(request("/renveren/sse/subscribe").build(), HttpResponse.BodyHandlers.discarding());
        assertThat(anonymous.statusCode()).isGreaterThanOrEqualTo(400);
    }

    @Test
    void fanoutAcrossInstances(@Autowired RedisConnectionFactory connectionFactory) throws Exception {
        BlockingQueue<String> erin = subscribeAs("erin");
        // A second manager with its own bridge and listener container on the same channel acts as
        // another instance inside this JVM. Its bridge's random id differs from the application's
        // id.
        RedisSseFanoutBridge otherBridge = new RedisSseFanoutBridge(redis, MessagingAutoConfiguration.SSE_FANOUT_CHANNEL);
        SseEmitterManager other = new SseEmitterManager(new TextSseFanoutCodec(), otherBridge);
        RedisMessageListenerContainer container = new RedisMessageListenerContainer();
        container.setConnectionFactory(connectionFactory);
        container.addMessageListener(new SseFanoutSubscriber(other, otherBridge.instanceId()),
                new ChannelTopic(MessagingAutoConfiguration.SSE_FANOUT_CHANNEL));
        // The container is not a Spring-managed bean here, so afterPropertiesSet and start must
        // both be called by hand.
        container.afterPropertiesSet();
        container.start();
        try {
            // The second manager has no local subscribers, so Erin can receive this only through
            // Redis and the application's own manager.
            other.sendToUser("erin", "remote", "from other");
            assertThat(next(erin)).isEqualTo("event:remote data: from other");
            String channel = MessagingAutoConfiguration.SSE_FANOUT_CHANNEL;
            // Sends two frames that the receivers are expected to drop: one stamped with the codec
            // id other-v9, and one raw string that SseFanoutProtocol.encode did not produce.
            redis.convertAndSend(channel, SseFanoutProtocol.encode(new SseFanoutMessage("x", "erin", "other-v9", "sX"), "peer"));
            redis.convertAndSend(channel, "U3:bad");
            other.broadcast("marker", "m");
            // The marker arriving as Erin's very next frame shows that both odd frames were
            // skipped and that the subscriber kept working after them.
            assertThat(next(erin)).isEqualTo("event:marker data: m");
        } finally {
            // Stopping and destroying the container ends its Redis subscription before the next
            // test.
            container.stop();
            container.destroy();
        }
    }

    @Test
    void streamBridgeWritesFrames() throws Exception {
        String ok = http.send(request("/test/stream?fail=false").build(), HttpResponse.BodyHandlers.ofString()).body();
        // With no event name, each token becomes a frame made of a data line only.
        assertThat(ok).isEqualTo("data: a\n\ndata: b\n\n");
        String failed = http.send(request("/test/stream?fail=true").build(), HttpResponse.BodyHandlers.ofString()).body();
        // The tokens already sent are kept, and an error event carrying the exception message
        // follows them.
        assertThat(failed).isEqualTo("data: a\n\ndata: b\n\nevent:error\ndata: 对话出错：boom\n\n");
        String error = http.send(request("/test/error").build(), HttpResponse.BodyHandlers.ofString()).body();
        assertThat(error).isEqualTo("event:error\ndata: 不可用\n\n");
    }

    @Test
    void mailReachesTheServer() throws Exception {
        File attachment = Files.createTempFile("report", ".txt").toFile();
        Files.writeString(attachment.toPath(), "附件内容");
        MailUtils.sendText("a@renveren.cn", "文本", "正文");
        MailUtils.sendHtml("b@renveren.cn", "网页", "<b>粗体</b>");
        MailUtils.sendWithAttachments("c@renveren.cn", "附件", "见附件", false, attachment);
        // Messages are read right after the calls return, so the test expects each MailUtils send
        // to have finished by then; they arrive in send order.
        MimeMessage[] received = MAIL.getReceivedMessages();
        assertThat(received).hasSize(3);
        assertThat(received[0].getSubject()).isEqualTo("文本");
        assertThat(received[0].getContent()).isEqualTo("正文");
        assertThat(received[1].getContentType()).startsWith("text/html");
        assertThat(received[2].getSubject()).isEqualTo("附件");
        MimeMultipart parts = (MimeMultipart) received[2].getContent();
        // The attachment's file name appears in the raw body, and the message content is
        // multipart.
        assertThat(GreenMailUtil.getBody(received[2])).contains(attachment.getName());
        assertThat(parts.getCount()).isGreaterThanOrEqualTo(1);
    }
}
