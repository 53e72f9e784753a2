/*
 * Runs the core and sensitive-word auto-configurations with two providers. Through the static
 * SensitiveWordUtils, it checks that the merged word list drives contains, findAll, filter and
 * reload.
 */
package cn.renveren.starter.sensitivewords;

import static org.assertj.core.api.Assertions.assertThat;

import cn.renveren.starter.core.autoconfigure.CoreAutoConfiguration;
import cn.renveren.starter.sensitivewords.autoconfigure.SensitiveWordAutoConfiguration;
import cn.renveren.starter.sensitivewords.core.SensitiveWordProvider;
import cn.renveren.starter.sensitivewords.util.SensitiveWordUtils;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.boot.autoconfigure.AutoConfigurations;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;

class SensitiveWordTest {

    @Test
    void wordsFromProvidersThroughUtils() {
        new ApplicationContextRunner()
                .withConfiguration(AutoConfigurations.of(CoreAutoConfiguration.class, SensitiveWordAutoConfiguration.class))
                .withBean("a", SensitiveWordProvider.class, () -> () -> List.of("坏人", "坏人坏事", " "))
                .withBean("b", SensitiveWordProvider.class, () -> () -> List.of("人坏", "骗子"))
                .run(ctx -> {
                    assertThat(SensitiveWordUtils.contains("他是好人")).isFalse();
                    assertThat(SensitiveWordUtils.contains("他是骗子")).isTrue();
                    // Hits are listed by first start index: 骗子 at 0, 坏人坏事 at 3, 人坏 at 4, and 坏人
                    // only at 10. At index 3 the longer word wins, so 坏人 is not found there.
                    assertThat(SensitiveWordUtils.findAll("骗子说坏人坏事做尽，坏人"))
                            .containsExactly("骗子", "坏人坏事", "人坏", "坏人");
                    assertThat(SensitiveWordUtils.filter("坏人坏事 x", '*')).isEqualTo("**** x");
                    // The blank word " " from provider a is ignored, so spaces stay unmasked.
                    assertThat(SensitiveWordUtils.filter("a b", '*')).isEqualTo("a b");
                    SensitiveWordUtils.reload(List.of("好人"));
                    // reload replaces the whole word list, so 坏人 no longer matches.
                    assertThat(SensitiveWordUtils.findAll("坏人与好人")).containsExactly("好人");
                });
    }
}
