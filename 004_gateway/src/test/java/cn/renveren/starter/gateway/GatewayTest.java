/*
 * Runs the full gateway on a random port in front of a JDK HttpServer acting as the downstream
 * service, with every path routed to it. End to end, it checks that internal paths get a 404
 * envelope without reaching downstream, and that a request ID reaches both the downstream service
 * and the client. The downstream records each raw path it receives in SEEN and echoes the
 * X-Request-Id it received as the body. The tests compare what each side saw through these two
 * outputs.
 */
package cn.renveren.starter.gateway;

import static org.assertj.core.api.Assertions.assertThat;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.context.annotation.Configuration;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

@SpringBootTest(classes = GatewayTest.App.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class GatewayTest {

    @Configuration(proxyBeanMethods = false)
    @EnableAutoConfiguration
    static class App {
    }

    /** Paths the downstream saw, and the X-Request-Id of each. */
    static final List<String> SEEN = Collections.synchronizedList(new ArrayList<>());

    static final HttpServer DOWNSTREAM = startDownstream();

    private static HttpServer startDownstream() {
        try {
            // Port 0 lets the system pick a free port, and a backlog of 0 uses the system default.
            HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            // The handler runs on the server's own thread while tests read SEEN from the test
            // thread, hence the synchronized list. The raw path is recorded so encoded slashes
            // stay visible.
            server.createContext("/", exchange -> {
                String id = exchange.getRequestHeaders().getFirst("X-Request-Id");
                SEEN.add(exchange.getRequestURI().getRawPath());
                // String.valueOf turns a missing header into the text "null" instead of failing.
                byte[] body = String.valueOf(id).getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            });
            server.start();
            return server;
        } catch (IOException ex) {
            throw new IllegalStateException(ex);
        }
    }

    @DynamicPropertySource
    static void route(DynamicPropertyRegistry registry) {
        registry.add("spring.cloud.gateway.server.webflux.routes[0].id", () -> "downstream");
        registry.add("spring.cloud.gateway.server.webflux.routes[0].uri",
                () -> "http://127.0.0.1:" + DOWNSTREAM.getAddress().getPort());
        registry.add("spring.cloud.gateway.server.webflux.routes[0].predicates[0]", () -> "Path=/**");
    }

    @AfterAll
    static void stop() {
        DOWNSTREAM.stop(0);
    }

    @LocalServerPort
    int port;

    /**
     * A header is added only for a non-null ID, so a null argument tests the case where the client
     * sends none.
     */
    private HttpResponse<String> get(String rawPath, String requestId) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + rawPath));
        if (requestId != null) {
            request.header("X-Request-Id", requestId);
        }
        return HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    @Test
    void internalPathsAreBlocked() throws Exception {
        // Three forms are tested: a nested internal segment, a bare /internal, and an encoded
        // slash. Each must give a 404 JSON envelope with no data field, and each must echo the
        // supplied request ID back.
        for (String path : List.of("/api/internal/x", "/internal", "/api%2Finternal/x")) {
            HttpResponse<String> response = get(path, "blocked-1");
            assertThat(response.statusCode()).isEqualTo(404);
            assertThat(response.body()).contains("\"code\":404").contains("\"success\":false").doesNotContain("data");
            assertThat(response.headers().firstValue("X-Request-Id")).contains("blocked-1");
        }
        // SEEN is shared with the other test and never cleared, yet no path containing internal
        // may ever reach the downstream.
        assertThat(SEEN).noneMatch(p -> p.contains("internal"));
        HttpResponse<String> hello = get("/api/hello", null);
        assertThat(hello.statusCode()).isEqualTo(200);
        assertThat(SEEN).contains("/api/hello");
    }

    @Test
    void requestIdReachesBothSides() throws Exception {
        HttpResponse<String> valid = get("/api/a", "abc-1.2_3");
        assertThat(valid.body()).isEqualTo("abc-1.2_3");
        assertThat(valid.headers().firstValue("X-Request-Id")).contains("abc-1.2_3");
        // Three bad IDs are tried: a missing one, one with a space and !, and one of 65
        // characters, whereas the accepted sample uses letters, digits and - . _. Each must be
        // replaced, and the replacement must be the same value the downstream echoed back.
        for (String bad : new String[] {null, "bad id!", "x".repeat(65)}) {
            HttpResponse<String> response = get("/api/b", bad);
            Optional<String> returned = response.headers().firstValue("X-Request-Id");
            // Optional.ofNullable(bad) turns the null case into a comparison with empty, so for
            // that case the isPresent check does the real work.
            assertThat(returned).isPresent().isNotEqualTo(Optional.ofNullable(bad));
            assertThat(response.body()).isEqualTo(returned.get());
        }
    }
}
