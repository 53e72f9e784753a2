/*
 * Tracks this instance's SSE connections in a concurrent map from audience to emitter set and
 * serves PushService calls from it. Each push first writes to local connections through deliver.
 * When a bridge is configured and the codec can encode the payload, the push is then published as
 * a SseFanoutMessage. deliverLocal writes an already-built fan-out message to local connections
 * and never republishes it. connectAll registers connections and remove unregisters them; remove
 * drops an audience key as soon as its set becomes empty.
 */
package cn.renveren.starter.messaging.sse;

import cn.renveren.starter.messaging.push.PushEvent;
import cn.renveren.starter.messaging.push.PushService;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.servlet.mvc.method.annotation.SseEmitter;

/**
 * 本实例 SSE 连接管理器（按 audience 登记连接），同时是 {@link PushService} 实现。
 *
 * <p>推送先投递本实例连接；存在 {@link SseFanoutBridge} 时再经编解码器编码后发布给其它实例，
 * 载荷无法编码时只投本实例。</p>
 */
public class SseEmitterManager implements PushService {

    private static final Logger log = LoggerFactory.getLogger(SseEmitterManager.class);

    /** 不设超时，连接由客户端断开或完成回调收尾。 */
    private static final long NO_TIMEOUT = 0L;

    private final SseFanoutCodec codec;
    private final @Nullable SseFanoutBridge bridge;
    /**
     * Values are concurrent sets, so deliver can iterate over them while connectAll and remove add
     * or drop emitters on other threads.
     */
    private final Map<String, Set<SseEmitter>> emittersByAudience = new ConcurrentHashMap<>();

    /**
     * @param codec  扇出载荷编解码器
     * @param bridge 跨实例扇出桥接；为 null 时只投递本实例
     */
    public SseEmitterManager(SseFanoutCodec codec, @Nullable SseFanoutBridge bridge) {
        this.codec = codec;
        this.bridge = bridge;
    }

    public SseFanoutCodec getCodec() {
        return codec;
    }

    /**
     * 新建一个连接并登记到每个 audience 下；完成、超时或出错时从全部 audience 移除。
     */
    public SseEmitter connectAll(Set<String> audiences) {
        SseEmitter emitter = new SseEmitter(NO_TIMEOUT);
        for (String audience : audiences) {
            // compute makes create-or-add atomic for one key. A concurrent remove that empties and
            // drops the same set therefore cannot discard this emitter.
            emittersByAudience.compute(audience, (key, emitters) -> {
                Set<SseEmitter> current = emitters != null ? emitters : ConcurrentHashMap.newKeySet();
                current.add(emitter);
                return current;
            });
        }
        // A single callback removes the emitter from exactly the audiences it joined, whichever
        // way the connection ends.
        Runnable remove = () -> remove(emitter, audiences);
        emitter.onCompletion(remove);
        emitter.onTimeout(remove);
        emitter.onError(error -> remove.run());
        return emitter;
    }

    /**
     * 把一条扇出消息投递给本实例连接：广播投全部连接，否则投 {@code message.audience()} 的连接。
     */
    public void deliverLocal(SseFanoutMessage message, @Nullable Object payload) {
        deliver(message.event(), message.audience(), payload);
    }

    @Override
    public void sendToUser(String username, String eventName, Object data) {
        push(eventName, username, data);
    }

    @Override
    public void sendToUser(String username, PushEvent event) {
        push(event.event(), username, event.data());
    }

    @Override
    public void broadcast(String eventName, Object data) {
        push(eventName, null, data);
    }

    @Override
    public void broadcast(PushEvent event) {
        push(event.event(), null, event.data());
    }

    @Override
    public boolean isOnline(String username) {
        // Online checks read the map keys, so they count audiences that have at least one
        // connection, not connections. One user with two open tabs is one key: isOnline is true
        // and onlineCount counts the user once.
        return emittersByAudience.containsKey(username);
    }

    @Override
    public int onlineCount() {
        return emittersByAudience.size();
    }

    private void push(String event, @Nullable String audience, Object data) {
        deliver(event, audience, data);
        if (bridge == null) {
            return;
        }
        // Encoding happens only after local delivery and only when a bridge exists. A payload the
        // codec refuses has therefore already reached this instance's connections.
        Optional<String> text = codec.encode(data);
        if (text.isEmpty()) {
            log.warn("[renveren-starter] SSE 载荷无法被编解码器 {} 编码，只投递本实例：event={}, payloadType={}",
                    codec.id(), event, data.getClass().getName());
            return;
        }
        bridge.publish(new SseFanoutMessage(event, audience, codec.id(), text.get()));
    }

    private void deliver(String event, @Nullable String audience, @Nullable Object payload) {
        Collection<SseEmitter> targets;
        if (audience == null) {
            // For a broadcast, a LinkedHashSet merges all audience sets, so an emitter registered
            // under several audiences gets the frame once.
            Set<SseEmitter> all = new LinkedHashSet<>();
            emittersByAudience.values().forEach(all::addAll);
            targets = all;
        } else {
            // Sends to a copy taken now, so connections that join or leave during the loop do not
            // change who receives this frame.
            targets = List.copyOf(emittersByAudience.getOrDefault(audience, Set.of()));
        }
        for (SseEmitter emitter : targets) {
            try {
                // A null payload, which can come through deliverLocal, is sent as an empty string,
                // giving a frame whose data line is empty.
                emitter.send(SseEmitter.event().name(event).data(payload == null ? "" : payload));
            } catch (Exception ex) {
                log.debug("[renveren-starter] SSE 发送失败，移除该连接：event={}", event, ex);
                // The failing emitter's own audiences are not known here, so it is removed from a
                // fixed copy of every key currently in the map.
                remove(emitter, List.copyOf(emittersByAudience.keySet()));
            }
        }
    }

    private void remove(SseEmitter emitter, Collection<String> audiences) {
        for (String audience : audiences) {
            emittersByAudience.computeIfPresent(audience, (key, emitters) -> {
                emitters.remove(emitter);
                // Returning null from computeIfPresent deletes the key, so an empty audience
                // disappears and isOnline for it turns false.
                return emitters.isEmpty() ? null : emitters;
            });
        }
    }
}
