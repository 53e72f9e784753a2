package cn.renveren.starter.messaging.mail;

/**
 * 邮件配置提供者
 * <p>
 * 业务侧实现此 Bean，提供 {@link #getConfig()} 返回的邮件配置。
 */
@FunctionalInterface
public interface MailConfigProvider {

    /**
     * 获取邮件配置
     *
     * @return 邮件配置
     */
    MailConfig getConfig();

}
