/*
 * Auto-configuration that receives the running ApplicationContext from Spring and passes it to
 * SpringUtils, so static helpers can look up beans by type.
 */
package cn.renveren.starter.core.autoconfigure;

import cn.renveren.starter.core.util.SpringUtils;

import org.springframework.boot.autoconfigure.AutoConfiguration;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

/**
 * 核心自动配置：把运行中的上下文交给 {@link SpringUtils}。
 */
@AutoConfiguration
public class CoreAutoConfiguration implements ApplicationContextAware {

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) {
        // Until this runs, SpringUtils.getBean throws IllegalStateException.
        SpringUtils.setApplicationContext(applicationContext);
    }
}
