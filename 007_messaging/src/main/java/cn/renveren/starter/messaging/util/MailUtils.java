/*
 * Gives static code a way to send mail. Each call is forwarded to a MailService bean, which is
 * fetched from SpringUtils on first use and cached in a volatile static field for all later calls.
 */
package cn.renveren.starter.messaging.util;

import cn.renveren.starter.core.util.SpringUtils;
import cn.renveren.starter.messaging.mail.MailService;

import java.io.File;

import org.jspecify.annotations.Nullable;

/**
 * {@link MailService} 的静态门面，基于 {@link SpringUtils} 做惰性取值。
 */
public final class MailUtils {

    private static volatile @Nullable MailService service;

    private MailUtils() {
    }

    /**
     * The lock-free volatile read serves every call once the bean is cached. The second read
     * inside the lock stops two threads that both saw null from both looking the bean up. If
     * getBean throws, nothing is stored, so the next call tries again.
     */
    private static MailService service() {
        MailService current = service;
        if (current == null) {
            synchronized (MailService.class) {
                current = service;
                if (current == null) {
                    current = SpringUtils.getBean(MailService.class);
                    service = current;
                }
            }
        }
        return current;
    }

    public static void sendText(String to, String subject, String content) {
        service().sendText(to, subject, content);
    }

    public static void sendHtml(String to, String subject, String html) {
        service().sendHtml(to, subject, html);
    }

    public static void sendWithAttachments(String to, String subject, String content, boolean html,
                                           File... attachments) {
        service().sendWithAttachments(to, subject, content, html, attachments);
    }
}
