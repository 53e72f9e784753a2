package cn.renveren.starter.messaging.mqtt;

import org.jspecify.annotations.Nullable;

/**
 * MQTT 消息处理器接口
 * <p>
 * 业务方实现此接口，定义订阅的主题和消息处理逻辑。
 * </p>
 *
 * 示例：
 * <pre>{@code
 * @Component
 * public class CommandHandler implements MqttMessageHandler {
 *
 *     @Override
 *     public String topic() {
 *         return "/devices/+/commands";
 *     }
 *
 *     @Override
 *     public void handle(String topic, String payload) {
 *         // 处理消息
 *     }
 * }
 * }</pre>
 * <p>
 * 高级用法：可重写 {@link #qos()} 方法覆盖全局 QoS 设置。
 * </p>
 */
public interface MqttMessageHandler {

    /**
     * 返回订阅的主题模式
     * <p>
     * 支持 MQTT 通配符：
     * <ul>
     *   <li>+ : 单层通配符，如 /devices/+/data</li>
     *   <li>#  : 多层通配符，如 /devices/#</li>
     * </ul>
     * </p>
     *
     * @return 主题模式
     */
    String topic();

    /**
     * 获取此订阅使用的 QoS 级别
     * <p>
     * 默认返回 null，使用全局配置。
     * </p>
     * <p>
     * 各 QoS 级别说明：
     * <ul>
     *   <li>QoS 0 (AtMostOnce): 最多一次，不保证送达</li>
     *   <li>QoS 1 (AtLeastOnce): 至少一次，可能重复</li>
     *   <li>QoS 2 (ExactlyOnce): 恰好一次，保证不重复</li>
     * </ul>
     * </p>
     *
     * @return QoS 级别 (0/1/2)，null 表示使用全局配置
     */
    default @Nullable Integer qos() {
        // Returning null, not a level, sends this subscription to the global QoS setting. Override
        // with 0, 1 or 2 only when this topic needs a different level.
        return null;
    }

    /**
     * 处理接收到的消息
     *
     * @param topic   消息主题
     * @param payload 消息内容（字符串）
     */
    void handle(String topic, String payload);

}
