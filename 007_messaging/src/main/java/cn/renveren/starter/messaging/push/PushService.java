package cn.renveren.starter.messaging.push;

/**
 * 通用推送服务接口
 *
 * <pre>{@code
 *     @Autowired
 *     private PushService pushService;
 *
 *     // 推送给指定用户
 *     pushService.sendToUser("user123", "notification", "你有新消息");
 *
 *     // 推送给指定用户（使用事件对象）
 *     pushService.sendToUser("user123", PushEvent.of("notification", data));
 *
 *     // 广播给所有用户
 *     pushService.broadcast("alert", "系统通知");
 *
 * }</pre>
 */
public interface PushService {

    /**
     * 推送给指定用户
     *
     * @param username  用户名
     * @param eventName 事件名称（自定义）
     * @param data      事件数据
     */
    void sendToUser(String username, String eventName, Object data);

    /**
     * 推送给指定用户（使用事件对象）
     *
     * @param username 用户名
     * @param event    推送事件
     */
    void sendToUser(String username, PushEvent event);

    /**
     * 广播给所有用户
     *
     * @param eventName 事件名称（自定义）
     * @param data      事件数据
     */
    void broadcast(String eventName, Object data);

    /**
     * 广播给所有用户（使用事件对象）
     *
     * @param event 推送事件
     */
    void broadcast(PushEvent event);

    /**
     * 检查用户是否在线
     *
     * @param username 用户名
     * @return 是否在线
     */
    boolean isOnline(String username);

    /**
     * 获取在线用户数
     *
     * @return 在线用户数
     */
    int onlineCount();

}
