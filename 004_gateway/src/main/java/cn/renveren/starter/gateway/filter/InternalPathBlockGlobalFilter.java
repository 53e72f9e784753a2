package cn.renveren.starter.gateway.filter;

import cn.renveren.starter.core.model.R;
import cn.renveren.starter.core.util.LogSanitizer;
import cn.renveren.starter.gateway.support.GatewayResponseSupport;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.cloud.gateway.filter.GatewayFilterChain;
import org.springframework.cloud.gateway.filter.GlobalFilter;
import org.springframework.core.Ordered;
import org.springframework.core.io.buffer.DataBuffer;
import org.springframework.http.HttpStatusCode;
import org.springframework.http.MediaType;
import org.springframework.http.server.PathContainer;
import org.springframework.http.server.reactive.ServerHttpResponse;
import org.springframework.web.server.ServerWebExchange;
import org.springframework.web.util.pattern.PathPattern;
import org.springframework.web.util.pattern.PathPatternParser;
import org.springframework.web.util.pattern.PatternParseException;

import reactor.core.publisher.Mono;

import tools.jackson.core.JacksonException;
import tools.jackson.databind.ObjectMapper;

/**
 * 内部端点路径阻断 GlobalFilter：请求路径（相对应用上下文，pathWithinApplication）命中
 * {@code path-patterns} 中任一模式时，以 {@code not-found-status} 短路拒绝并写出 404 信封，不再转发下游。
 *
 * <p><b>模式规则：</b>条目由 Spring {@code PathPatternParser} 解析（大小写不敏感），只允许一个 {@code **}；
 * 以 {@code /**\/} 开头的模式会被拆出前缀，其余部分在任意层级上匹配（见 {@link #matchesAnyDepth}）。
 * 空白条目忽略；非法模式在构造期抛出 {@link IllegalArgumentException}。</p>
 *
 * <p>此外，原始 URI 中携带编码分隔符（{@code %2F}/{@code %5C}）的请求，会把编码分隔符替换为
 * {@code /} 后再匹配一次，防止借编码绕过阻断。</p>
 */
public class InternalPathBlockGlobalFilter implements GlobalFilter, Ordered {

    private static final Logger log = LoggerFactory.getLogger(InternalPathBlockGlobalFilter.class);

    /**
     * 「任意层级前缀」模式的前缀。Spring {@code PathPatternParser} 不接受一个模式内出现两次 {@code **}，
     * 故此类模式在注册期去掉该前缀，由 {@link #matchesAnyDepth(PathPattern, PathContainer)} 在任意层级上匹配。
     */
    private static final String ANY_DEPTH_PREFIX = "/**/";

    /** 去掉前缀后尾部为空时使用的尾部模式，即匹配任意路径。 */
    private static final String MATCH_ALL_TAIL = "**";

    /** HTTP 状态码合法区间。 */
    private static final int MIN_HTTP_STATUS = 100;
    /**
     * Both bounds are inclusive in resolveStatus, so 599 passes and 600 throws.
     */
    private static final int MAX_HTTP_STATUS = 599;

    /** 原始路径中的编码分隔符（{@code %2F}/{@code %5C}，不区分大小写）。 */
    private static final Pattern ENCODED_SEPARATOR = Pattern.compile("%2f|%5c", Pattern.CASE_INSENSITIVE);

    /** 404 信封序列化失败时使用的固定 JSON 文本。 */
    private static final String FALLBACK_BODY = buildFallbackBody();

    /**
     * Built once by compile, made unmodifiable by List.copyOf and only read per request, so
     * concurrent requests share them read-only.
     */
    private final List<PathPattern> pathPatterns;
    private final List<PathPattern> anyDepthPathPatterns;
    private final HttpStatusCode notFoundStatus;
    private final ObjectMapper objectMapper;

    /**
     * Runs once at class initialisation and concatenates the code, message and success flag of the
     * same envelope used on the normal path, so the fallback needs no ObjectMapper.
     */
    private static String buildFallbackBody() {
        R<Void> envelope = GatewayResponseSupport.notFound();
        return "{\"code\":" + envelope.getCode() + ",\"message\":\"" + envelope.getMessage() + "\",\"success\":"
                + envelope.isSuccess() + "}";
    }

    /**
     * @param properties   内部端点路径阻断配置
     * @param objectMapper 用于序列化 404 信封的 Jackson 3 {@link ObjectMapper}
     */
    public InternalPathBlockGlobalFilter(InternalPathBlockProperties properties, ObjectMapper objectMapper) {
        // Compilation comes first; an invalid pattern throws here and the filter bean is never
        // created.
        CompiledPatterns compiled = compile(properties.getPathPatterns());
        this.pathPatterns = compiled.directPatterns();
        this.anyDepthPathPatterns = compiled.anyDepthPatterns();
        // The status is checked at startup rather than per request; for example 700 throws
        // IllegalArgumentException here.
        this.notFoundStatus = resolveStatus(properties.getNotFoundStatus());
        this.objectMapper = objectMapper;
        // Both lists are empty when every entry is blank or the list was set to null, which
        // setPathPatterns turns into an empty list; every request then passes through.
        if (pathPatterns.isEmpty() && anyDepthPathPatterns.isEmpty()) {
            log.warn("[renveren-starter] {}.enabled=true 但没有任何有效路径模式，"
                            + "内部端点路径阻断实际不拦截任何请求；若并非刻意配置，请检查是否被其它配置源覆盖了默认值",
                    InternalPathBlockProperties.PREFIX);
        }
    }

    @Override
    public Mono<Void> filter(ServerWebExchange exchange, GatewayFilterChain chain) {
        // Matching uses the path below the context path, so a context prefix is never part of what
        // the patterns see.
        PathContainer path = exchange.getRequest().getPath().pathWithinApplication();
        // The encoded-separator variant is checked only when the plain match fails, because ||
        // short-circuits.
        if (matches(path) || matchesEncodedSeparatorVariant(exchange)) {
            // The level check avoids sanitising the path for each rejected request when debug
            // logging is off.
            if (log.isDebugEnabled()) {
                log.debug("[内部路径阻断] 已拒绝：status={} method={} path={}",
                        notFoundStatus.value(), exchange.getRequest().getMethod(),
                        LogSanitizer.sanitize(path.value()));
            }
            // Returning the write Mono without calling chain.filter is what keeps the request from
            // reaching the downstream route.
            return writeNotFound(exchange.getResponse());
        }
        return chain.filter(exchange);
    }

    /**
     * 原始路径中携带编码分隔符（{@code %2F}/{@code %5C}）时，把它们替换为 {@code /} 后再匹配阻断模式，
     * 防止借编码分隔符绕过阻断。
     *
     * @return {@code true} 仅当原始路径含编码分隔符且替换后的路径命中阻断模式
     */
    private boolean matchesEncodedSeparatorVariant(ServerWebExchange exchange) {
        // 原始（未解码）、相对应用上下文的路径，编码分隔符在其中保持原样
        String rawPath = exchange.getRequest().getPath().pathWithinApplication().value();
        // An empty path, such as a request exactly at the context root, cannot hold a separator.
        if (rawPath.isEmpty()) {
            return false;
        }
        // 替换后与原文相同说明不含编码分隔符，无需再次匹配
        String normalized = ENCODED_SEPARATOR.matcher(rawPath).replaceAll("/");
        // Example: /api%2finternal/x becomes /api/internal/x, which differs from the raw text and
        // so is matched again.
        if (normalized.equals(rawPath)) {
            return false;
        }
        return matches(PathContainer.parsePath(normalized, PathContainer.Options.HTTP_PATH));
    }

    /**
     * Direct patterns are tried before any-depth ones, and the first hit returns true; with both
     * lists empty the result is false.
     */
    private boolean matches(PathContainer path) {
        for (PathPattern pattern : pathPatterns) {
            if (pattern.matches(path)) {
                return true;
            }
        }
        for (PathPattern pattern : anyDepthPathPatterns) {
            if (matchesAnyDepth(pattern, path)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 任意层级前缀语义：从路径中每个分隔符位置截取子路径，任一子路径命中尾部模式即视为匹配。
     */
    private static boolean matchesAnyDepth(PathPattern pattern, PathContainer path) {
        List<PathContainer.Element> elements = path.elements();
        for (int idx = 0; idx < elements.size(); idx++) {
            if (!(elements.get(idx) instanceof PathContainer.Separator)) {
                continue;
            }
            if (pattern.matches(path.subPath(idx))) {
                return true;
            }
        }
        return false;
    }

    private Mono<Void> writeNotFound(ServerHttpResponse response) {
        // Status and content type are set before writeWith, because headers are committed once the
        // body is written.
        response.setStatusCode(notFoundStatus);
        response.getHeaders().setContentType(MediaType.APPLICATION_JSON);
        // The body is serialised again for each rejected request.
        byte[] bytes = serializeNotFoundBody(objectMapper);
        DataBuffer buffer = response.bufferFactory().wrap(bytes);
        return response.writeWith(Mono.just(buffer));
    }

    @Override
    public int getOrder() {
        // 紧随 RequestIdGlobalFilter 之后执行
        return Ordered.HIGHEST_PRECEDENCE + 1;
    }

    /**
     * 把原始模式分为两类：以 {@code /**\/} 开头的去掉该前缀后编译为任意层级模式，其余直接编译。
     * 非法模式抛出 {@link IllegalArgumentException}。
     */
    private static CompiledPatterns compile(List<String> rawPatterns) {
        PathPatternParser parser = new PathPatternParser();
        // 路径匹配不区分大小写
        parser.setCaseSensitive(false);
        List<PathPattern> directPatterns = new ArrayList<>();
        List<PathPattern> anyDepthPatterns = new ArrayList<>();
        for (String raw : rawPatterns) {
            if (raw == null || raw.isBlank()) {
                // 忽略空白条目
                continue;
            }
            // Trimming happens before the prefix check, so an entry with surrounding spaces can
            // still be any-depth; the untrimmed raw text is what error messages show.
            String pattern = raw.trim();
            if (pattern.startsWith(ANY_DEPTH_PREFIX)) {
                // 去掉前缀得到尾部模式（空尾视为 **），由 matchesAnyDepth 在任意层级上匹配
                String tail = pattern.substring(ANY_DEPTH_PREFIX.length());
                String residualTail = tail.isBlank() ? MATCH_ALL_TAIL : tail;
                // The slash removed with the prefix is restored, so the tail is compared with
                // sub-paths that begin at a separator.
                anyDepthPatterns.add(parse(parser, "/" + residualTail, raw));
                continue;
            }
            directPatterns.add(parse(parser, pattern, raw));
        }
        return new CompiledPatterns(List.copyOf(directPatterns), List.copyOf(anyDepthPatterns));
    }

    private static PathPattern parse(PathPatternParser parser, String pattern, String raw) {
        try {
            // PatternParseException is wrapped so startup reports the property name and the
            // offending entry together with the parser's message.
            return parser.parse(pattern);
        } catch (PatternParseException ex) {
            throw new IllegalArgumentException("[renveren-starter] " + InternalPathBlockProperties.PREFIX
                    + ".path-patterns 取值非法：path=" + raw + "（" + ex.getMessage() + "）。Spring 的 PathPattern"
                    + " 只允许出现一个 '**'；需要「任意层级前缀」时请以 '/**/' 开头书写（例如表示任意层级下的"
                    + " /internal/** 时写 '/**/internal/**'，该写法含顶层；不要写 '/a/**/internal/**' 这类"
                    + "含两个 '**' 的写法）。", ex);
        }
    }

    private static HttpStatusCode resolveStatus(int status) {
        if (status < MIN_HTTP_STATUS || status > MAX_HTTP_STATUS) {
            throw new IllegalArgumentException("[renveren-starter] " + InternalPathBlockProperties.PREFIX
                    + ".not-found-status 取值非法：" + status + " 不是有效的 HTTP 状态码（应在 " + MIN_HTTP_STATUS
                    + "–" + MAX_HTTP_STATUS + " 之间）。");
        }
        return HttpStatusCode.valueOf(status);
    }

    /**
     * 序列化 404 信封；序列化失败时记录 ERROR 日志并改用固定文本 {@link #FALLBACK_BODY}。
     * 响应体不回显请求路径，路径只经 {@link LogSanitizer} 清洗后进入日志。
     */
    private static byte[] serializeNotFoundBody(ObjectMapper objectMapper) {
        try {
            // Jackson 3 reports failures as the unchecked JacksonException, caught here so a
            // rejected request still gets a body.
            return objectMapper.writeValueAsBytes(GatewayResponseSupport.notFound());
        } catch (JacksonException ex) {
            log.error("[内部路径阻断] 404 信封序列化失败，改用固定文案", ex);
            // The fallback is encoded as UTF-8 to match the JSON content type.
            return FALLBACK_BODY.getBytes(StandardCharsets.UTF_8);
        }
    }

    /** 编译结果：直接匹配的模式与任意层级匹配的模式。 */
    private record CompiledPatterns(List<PathPattern> directPatterns, List<PathPattern> anyDepthPatterns) {
    }
}
