package cn.renveren.starter.messaging.push;

import java.io.Serial;
import java.io.Serializable;

/**
 * 推送事件
 * <p>
 * 表示一个需要推送的事件消息，包含事件名称和数据。
 * </p>
 *
 * @param event 事件名称（自定义，如 notification、alert、data-update）
 * @param data  事件数据
 */
public record PushEvent(String event, Object data) implements Serializable {

    /**
     * Writing the event also needs data to be Serializable at runtime. Otherwise serialization
     * throws NotSerializableException.
     */
    @Serial
    private static final long serialVersionUID = 1L;

    /**
     * 便捷构造函数
     *
     * @param event 事件名称
     * @param data  事件数据
     * @return 推送事件
     */
    public static PushEvent of(String event, Object data) {
        return new PushEvent(event, data);
    }

}
