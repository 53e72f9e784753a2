/*
 * Verifies with an application context runner that the JSON auto-configuration adds BaseEnumModule
 * to the Boot-built JsonMapper and binds the dictionary and reference-text facades when providers
 * exist. The enum fixtures cover an integer-valued enum, one whose @JsonValue method must win over
 * getValue, an enum field inside a record, and constants with their own bodies and string values.
 * The providers are a lambda backed by a mutable map and a Refs class that records each batch of
 * ids it is asked for.
 */
package cn.renveren.starter.json;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import cn.renveren.starter.core.enums.BaseEnum;
import cn.renveren.starter.json.autoconfigure.JsonAutoConfiguration;
import cn.renveren.starter.json.dict.DictItem;
import cn.renveren.starter.json.dict.DictProvider;
import cn.renveren.starter.json.dict.DictUtils;
import cn.renveren.starter.json.ref.RefTextProvider;
import cn.renveren.starter.json.ref.RefTextUtils;

import com.fasterxml.jackson.annotation.JsonValue;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.boot.autoconfigure.AutoConfigurations;
import org.springframework.boot.jackson.autoconfigure.JacksonAutoConfiguration;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;

import tools.jackson.databind.json.JsonMapper;

class JsonAutoConfigurationTest {

    enum Level implements BaseEnum<Integer> {
        LOW(1), HIGH(2);

        private final Integer value;

        Level(Integer value) {
            this.value = value;
        }

        @Override
        public Integer getValue() {
            return value;
        }
    }

    enum Shaped implements BaseEnum<Integer> {
        ONE;

        @Override
        public Integer getValue() {
            return 1;
        }

        @JsonValue
        String json() {
            return "one";
        }
    }

    record Task(Level level, String name) {
    }

    /**
     * Each constant has its own class body, which makes it an anonymous subclass of Op. The Step
     * case checks that such constants are still written through getValue.
     */
    enum Op implements BaseEnum<String> {
        ADD {
            @Override
            public String getValue() {
                return "+";
            }
        },
        SUB {
            @Override
            public String getValue() {
                return "-";
            }
        }
    }

    record Step(String name, Op op) {
    }

    /**
     * Records a copy of each id batch so the test can count and compare provider calls. Every id
     * maps to user- followed by the id.
     */
    static class Refs implements RefTextProvider {
        final List<Collection<Object>> calls = new ArrayList<>();
        final String type;

        Refs(String type) {
            this.type = type;
        }

        @Override
        public String type() {
            return type;
        }

        @Override
        public Map<Object, String> getNames(Collection<Object> ids) {
            calls.add(List.copyOf(ids));
            Map<Object, String> names = new HashMap<>();
            ids.forEach(id -> names.put(id, "user-" + id));
            return names;
        }
    }

    private final ApplicationContextRunner runner = new ApplicationContextRunner()
            .withConfiguration(AutoConfigurations.of(JacksonAutoConfiguration.class, JsonAutoConfiguration.class));

    @Test
    void baseEnumsInTheApplicationMapper() {
        runner.run(ctx -> {
            JsonMapper mapper = ctx.getBean(JsonMapper.class);
            assertThat(mapper.writeValueAsString(Level.HIGH)).isEqualTo("2");
            assertThat(mapper.readValue("2", Level.class)).isEqualTo(Level.HIGH);
            // A quoted "1" is also accepted for an Integer-valued enum.
            assertThat(mapper.readValue("\"1\"", Level.class)).isEqualTo(Level.LOW);
            // An unknown value must fail with a message that lists the allowed values, 1 and 2.
            assertThatThrownBy(() -> mapper.readValue("3", Level.class)).hasMessageContaining("可选值：1, 2");
            assertThat(mapper.writeValueAsString(Shaped.ONE)).isEqualTo("\"one\"");
            String json = mapper.writeValueAsString(new Task(Level.LOW, "a"));
            assertThat(json).contains("\"level\":1");
            assertThat(mapper.readValue(json, Task.class)).isEqualTo(new Task(Level.LOW, "a"));
            assertThat(mapper.writeValueAsString(new Step("s1", Op.SUB))).isEqualTo("{\"name\":\"s1\",\"op\":\"-\"}");
        });
    }

    @Test
    void dictionaryAndReferenceText() {
        // The mutable HashMap lets the test replace the sex entry later. The provider lambda reads
        // it on every call.
        Map<String, List<DictItem>> dicts = new HashMap<>(Map.of("sex", List.of(new DictItem("1", "男"))));
        Refs users = new Refs("user");
        runner.withBean(DictProvider.class, () -> type -> dicts.getOrDefault(type, List.of()))
                .withBean(Refs.class, () -> users)
                .run(ctx -> {
                    assertThat(DictUtils.translate("sex", "1")).isEqualTo("男");
                    assertThat(DictUtils.translate("sex", "9")).isEqualTo("9");
                    dicts.put("sex", List.of(new DictItem("1", "男性"), new DictItem("2", "女性")));
                    // Still one item after the provider data changed, because the cached list is
                    // served until refresh.
                    assertThat(DictUtils.getItems("sex")).hasSize(1);
                    DictUtils.refresh();
                    assertThat(DictUtils.getItems("sex")).hasSize(2);
                    assertThat(DictUtils.translate("sex", "1")).isEqualTo("男性");

                    // The first translate loads id 1 alone, giving a provider call of [1].
                    assertThat(RefTextUtils.translate("user", 1L)).isEqualTo("user-1");
                    // Id 1 is already kept, so this asks only for [2, 3]. The next preload finds
                    // everything kept and makes no call, and translate of 3 is answered from the
                    // kept names, which is why exactly two calls are expected.
                    RefTextUtils.preload("user", List.of(1L, 2L, 3L));
                    RefTextUtils.preload("user", List.of(2L, 3L));
                    assertThat(RefTextUtils.translate("user", 3L)).isEqualTo("user-3");
                    assertThat(users.calls).containsExactly(List.of(1L), List.of(2L, 3L));
                    // No provider declares dept, so the result is null and no provider is called.
                    assertThat(RefTextUtils.translate("dept", 1L)).isNull();
                    // Dropping the kept user names makes the next translate of 1 call the provider
                    // again, which is the third call.
                    RefTextUtils.refresh("user");
                    RefTextUtils.translate("user", 1L);
                    assertThat(users.calls).hasSize(3);
                });
        // Two beans that both declare type user must make the context fail at startup.
        runner.withBean("a", Refs.class, () -> new Refs("user")).withBean("b", Refs.class, () -> new Refs("user"))
                .run(ctx -> assertThat(ctx).hasFailed().getFailure().hasStackTraceContaining("类型重复"));
    }
}
