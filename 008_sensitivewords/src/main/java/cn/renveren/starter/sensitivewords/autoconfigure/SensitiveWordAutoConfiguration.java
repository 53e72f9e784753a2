/*
 * Registers the default SensitiveWordService built from the words of every SensitiveWordProvider
 * bean. The application can replace it by defining its own service bean.
 */
package cn.renveren.starter.sensitivewords.autoconfigure;

import cn.renveren.starter.sensitivewords.core.SensitiveWordProvider;
import cn.renveren.starter.sensitivewords.core.SensitiveWordService;

import java.util.List;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.boot.autoconfigure.AutoConfiguration;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.context.annotation.Bean;

/**
 * 敏感词自动配置：汇总全部 {@link SensitiveWordProvider} 的词（没有提供者时为空词库）。
 */
@AutoConfiguration
public class SensitiveWordAutoConfiguration {

    @Bean
    @ConditionalOnMissingBean
    public SensitiveWordService sensitiveWordService(ObjectProvider<SensitiveWordProvider> providers) {
        // orderedStream visits providers in their ordering. Duplicates are kept here and blank
        // words are skipped later by the service. With no providers the list is empty, which gives
        // an empty trie.
        List<String> words = providers.orderedStream().flatMap(p -> p.getWords().stream()).toList();
        return new SensitiveWordService(words);
    }
}
