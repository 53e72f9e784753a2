package cn.renveren.starter.messaging.sms;

import java.util.List;
import java.util.Map;

/**
 * 短信发送服务
 * <p>
 * 提供多种短信发送方式，支持模板变量替换。
 * <p>
 * <b>使用示例：</b>
 * <pre>{@code
 * @Resource
 * private SmsService smsService;
 *
 * // 方式1：发送短信内容
 * smsService.send("154xxxxxxxx", "您的验证码是：1234");
 *
 * // 方式2：发送模板短信，模板变量替换
 * smsService.send("154xxxxxxxx", Map.of("code", "1234"));
 *
 * // 方式3：使用平台模板编号发送
 * smsService.sendByTemplate("154xxxxxxxx", "SMS_123456789", Map.of("code", "1234"));
 *
 * // 方式4：使用指定配置发送
 * smsService.sendByConfig("154xxxxxxxx", "uni", "pt_1234567890abcdef12", Map.of("code", "1234"));
 * }</pre>
 *
 */
public interface SmsService {

    /**
     * 检查短信服务是否已配置并启用
     *
     * <pre>{@code
     * if (smsService != null && smsService.isConfigured()) {
     * }
     * }</pre>
     *
     * @return 配置启用状态，true 表示短信服务可用
     */
    boolean isConfigured();

    /**
     * 发送短信
     *
     * @param phone   手机号
     * @param content 短信内容
     * @return 发送是否成功
     */
    boolean send(String phone, String content);


    /**
     * 发送模板短信（支持模板变量替换）
     *
     * @param phone    手机号
     * @param params   模板变量参数，key 为变量名，value 为变量值
     * @return 发送是否成功
     */
    boolean send(String phone, Map<String, String> params);

    /**
     * 发送模板短信（使用平台模板 ID，如阿里云）
     *
     * @param phone        手机号
     * @param templateCode 模板编号
     * @param params       模板变量参数
     * @return 发送是否成功
     */
    boolean sendByTemplate(String phone, String templateCode, Map<String, String> params);

    /**
     * 使用指定配置发送模板短信
     * <p>
     * 适用于多配置场景，指定使用某个配置发送短信。
     *
     * @param phone        目标手机号
     * @param configName   配置名称
     * @param templateCode 模板编号
     * @param params       模板变量参数
     * @return 是否发送成功
     */
    boolean sendByConfig(String phone, String configName, String templateCode, Map<String, String> params);

    /**
     * 批量发送短信
     *
     * @param phones    手机号列表
     * @param params    模板变量参数
     * @return 发送是否成功
     */
    boolean sendBatch(List<String> phones, Map<String, String> params);

}
