/*
 * Registers BaseEnumModule as a bean so that it is part of the application's JSON mapper. The
 * dictionary cache and the reference-text manager are built only when the host defines provider
 * beans, and each is then bound into its static utility so callers can translate without
 * injection. Because the binding happens inside the bean methods, the static facades work only
 * after these beans have been created.
 */
package cn.renveren.starter.json.autoconfigure;

import cn.renveren.starter.json.dict.DictCache;
import cn.renveren.starter.json.dict.DictProvider;
import cn.renveren.starter.json.dict.DictUtils;
import cn.renveren.starter.json.enums.BaseEnumModule;
import cn.renveren.starter.json.ref.RefTextManager;
import cn.renveren.starter.json.ref.RefTextProvider;
import cn.renveren.starter.json.ref.RefTextUtils;

import java.util.List;

import org.springframework.boot.autoconfigure.AutoConfiguration;
import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.context.annotation.Bean;

/**
 * JSON 自动配置：{@link BaseEnumModule} 进入应用的 JsonMapper；宿主提供字典/引用文本数据时绑定静态门面。
 */
@AutoConfiguration
public class JsonAutoConfiguration {

    @Bean
    @ConditionalOnMissingBean
    public BaseEnumModule baseEnumModule() {
        return new BaseEnumModule();
    }

    @Bean
    @ConditionalOnBean(DictProvider.class)
    @ConditionalOnMissingBean
    public DictCache dictCache(DictProvider dictProvider) {
        // The cache is bound to DictUtils as soon as it is built, before it is handed to the
        // container.
        DictCache dictCache = new DictCache(dictProvider);
        DictUtils.bind(dictCache);
        return dictCache;
    }

    @Bean
    @ConditionalOnBean(RefTextProvider.class)
    @ConditionalOnMissingBean
    public RefTextManager refTextManager(List<RefTextProvider> providers) {
        RefTextManager manager = new RefTextManager(providers);
        RefTextUtils.bind(manager);
        return manager;
    }
}
