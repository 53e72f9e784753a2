package cn.renveren.starter.messaging.sse;

/**
 * SSE 跨实例扇出桥接：将本实例的事件消息发布给其他实例。
 */
public interface SseFanoutBridge {

    /**
     * 把一条扇出消息送往其它实例。
     */
    void publish(SseFanoutMessage message);

    /**
     * 本实例唯一编号。
     */
    String instanceId();
}
