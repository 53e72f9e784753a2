/*
 * Sends text, HTML or attachment mail by routing every public method into one private send. That
 * method asks the provider for the current MailConfig and builds a fresh JavaMailSenderImpl from
 * it on each call, so configuration changes apply to the next message. Errors while assembling the
 * message are rethrown as IllegalStateException naming the recipient. Failures during sending come
 * straight out of JavaMailSenderImpl.send.
 */
package cn.renveren.starter.messaging.mail;

import jakarta.mail.MessagingException;
import jakarta.mail.internet.MimeMessage;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.springframework.mail.javamail.JavaMailSenderImpl;
import org.springframework.mail.javamail.MimeMessageHelper;

/**
 * 邮件服务：每次发送按 {@link MailConfigProvider} 当前配置构建 {@link JavaMailSenderImpl}。
 */
public class MailService {

    private final MailConfigProvider configProvider;

    public MailService(MailConfigProvider configProvider) {
        this.configProvider = configProvider;
    }

    /** 发送纯文本邮件。 */
    public void sendText(String to, String subject, String content) {
        send(to, subject, content, false);
    }

    /** 发送 HTML 邮件。 */
    public void sendHtml(String to, String subject, String html) {
        send(to, subject, html, true);
    }

    /** 发送带附件的邮件。 */
    public void sendWithAttachments(String to, String subject, String content, boolean html, File... attachments) {
        send(to, subject, content, html, attachments);
    }

    private void send(String to, String subject, String content, boolean html, File... attachments) {
        MailConfig config = configProvider.getConfig();
        JavaMailSenderImpl sender = new JavaMailSenderImpl();
        sender.setHost(config.host());
        sender.setPort(config.port());
        sender.setUsername(config.username());
        sender.setPassword(config.password());
        sender.setDefaultEncoding(StandardCharsets.UTF_8.name());
        // SMTP authentication is turned on only when a username is configured. For example, a null
        // username sets mail.smtp.auth to "false".
        sender.getJavaMailProperties().put("mail.smtp.auth", String.valueOf(config.username() != null));
        MimeMessage message = sender.createMimeMessage();
        try {
            // Multipart mode is used only when attachments are given, so plain text and HTML
            // messages stay single-part.
            MimeMessageHelper helper = new MimeMessageHelper(message, attachments.length > 0, StandardCharsets.UTF_8.name());
            helper.setFrom(config.from());
            helper.setTo(to);
            helper.setSubject(subject);
            helper.setText(content, html);
            for (File attachment : attachments) {
                // Each attachment is named after the file's own name, without its directory.
                helper.addAttachment(attachment.getName(), attachment);
            }
        } catch (MessagingException ex) {
            throw new IllegalStateException("[renveren-starter] 邮件组装失败：to=" + to, ex);
        }
        // Called outside the try block, so Spring's unchecked mail exceptions reach the caller as
        // they are.
        sender.send(message);
    }
}
