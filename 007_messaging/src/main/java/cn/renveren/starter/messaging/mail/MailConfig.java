package cn.renveren.starter.messaging.mail;

import org.jspecify.annotations.Nullable;

/**
 * 邮件发送配置：SMTP 服务器地址、端口、认证信息与发件人。
 *
 * @param host     SMTP 主机
 * @param port     SMTP 端口
 * @param username 认证用户名；为 null 时不认证
 * @param password 认证密码
 * @param from     发件人地址
 */
public record MailConfig(String host, int port, @Nullable String username, @Nullable String password, String from) {
}
