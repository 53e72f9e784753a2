/*
 * Starts the whole example application and checks that one bean of each listed starter type can be
 * resolved. This shows the starters' auto-configurations coexist in one context.
 */
package cn.renveren.starter.example;

import static org.assertj.core.api.Assertions.assertThat;

import cn.renveren.starter.cache.core.CacheService;
import cn.renveren.starter.cache.multilevel.MultiLevelCacheService;
import cn.renveren.starter.json.enums.BaseEnumModule;
import cn.renveren.starter.messaging.mail.MailService;
import cn.renveren.starter.messaging.push.PushService;
import cn.renveren.starter.messaging.sse.SseStreamBridge;
import cn.renveren.starter.messaging.sse.SseSubscribeController;
import cn.renveren.starter.sensitivewords.core.SensitiveWordService;
import cn.renveren.starter.tenant.core.TenantProvider;
import cn.renveren.starter.tools.lock.LeaseLockGuard;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.ApplicationContext;

@SpringBootTest
class ExampleApplicationTest {

    @Test
    void startersMeetInOneApplication(@Autowired ApplicationContext context) {
        for (Class<?> type : new Class<?>[] {CacheService.class, MultiLevelCacheService.class, BaseEnumModule.class,
                PushService.class, SseSubscribeController.class, SseStreamBridge.class, MailService.class,
                SensitiveWordService.class, TenantProvider.class, LeaseLockGuard.class}) {
            // getIfAvailable returns null when no bean exists and throws when several candidates
            // have no primary, so both cases fail here. The label names the type that failed.
            assertThat(context.getBeanProvider(type).getIfAvailable()).as(type.getSimpleName()).isNotNull();
        }
    }
}
