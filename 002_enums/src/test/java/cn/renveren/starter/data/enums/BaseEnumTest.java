/*
 * Tests for BaseEnum support in MyBatis. BaseEnumScanner finds BaseEnum enums in a package, and
 * BaseEnumTypeHandlerRegistrar registers type handlers on a Configuration. An in-memory H2 table
 * is then written and read through an annotated mapper. The stored column values show that enums
 * are persisted by getValue. Registration rejects an enum whose constants share a value.
 */
package cn.renveren.starter.data.enums;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import cn.renveren.starter.core.enums.BaseEnum;
import cn.renveren.starter.data.enums.fixture.Fixtures.Color;
import cn.renveren.starter.data.enums.fixture.Fixtures.Dup;
import cn.renveren.starter.data.enums.fixture.Fixtures.Plain;
import cn.renveren.starter.data.enums.fixture.Fixtures.Status;

import java.util.List;

import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;
import org.apache.ibatis.annotations.Update;
import org.apache.ibatis.datasource.unpooled.UnpooledDataSource;
import org.apache.ibatis.mapping.Environment;
import org.apache.ibatis.session.Configuration;
import org.apache.ibatis.session.SqlSession;
import org.apache.ibatis.session.SqlSessionFactoryBuilder;
import org.apache.ibatis.transaction.jdbc.JdbcTransactionFactory;
import org.junit.jupiter.api.Test;

class BaseEnumTest {

    /**
     * Declared in the test, outside the scanned fixture package, with Boolean values that map to a
     * BOOLEAN column.
     */
    public enum Toggle implements BaseEnum<Boolean> {
        ON(true), OFF(false);

        private final Boolean value;

        Toggle(Boolean value) {
            this.value = value;
        }

        @Override
        public Boolean getValue() {
            return value;
        }
    }

    /**
     * Public fields let MyBatis map each column to the property of the same name.
     */
    public static class Row {
        public int id;
        public Status status;
        public Color color;
        public Toggle toggle;
    }

    public interface RowMapper {
        @Update("CREATE TABLE t (id INT, status INT, color VARCHAR(8), toggle BOOLEAN)")
        void create();

        @Insert("INSERT INTO t VALUES (#{id}, #{status}, #{color}, #{toggle})")
        void insert(@Param("id") int id, @Param("status") Status status, @Param("color") Color color,
                @Param("toggle") Toggle toggle);

        /**
         * Writes status 9 directly, bypassing the handlers, so find(2) meets a value no Status
         * constant has.
         */
        @Insert("INSERT INTO t VALUES (#{id}, 9, 'r', NULL)")
        void insertRaw(@Param("id") int id);

        @Select("SELECT status FROM t WHERE id = #{id}")
        Integer rawStatus(int id);

        @Select("SELECT id, status, color, toggle FROM t WHERE id = #{id}")
        Row find(int id);
    }

    @Test
    void scanFindsOnlyBaseEnumEnums() {
        // The blank package entry is accepted without error, and Plain is not among the results.
        List<Class<?>> found = BaseEnumScanner.scan(List.of("cn.renveren.starter.data.enums.fixture", " "));
        assertThat(found).containsExactlyInAnyOrder(Status.class, Color.class, Dup.class);
        assertThat(BaseEnumScanner.scanAll(1)).isNotNull();
    }

    @Test
    void mybatisWritesAndReadsByValue() {
        Configuration configuration = new Configuration(new Environment("test", new JdbcTransactionFactory(),
                new UnpooledDataSource("org.h2.Driver", "jdbc:h2:mem:enums;DB_CLOSE_DELAY=-1", "sa", "")));
        // register returns the accepted classes in input order; Plain is left out and stays
        // unregistered.
        List<Class<?>> registered = BaseEnumTypeHandlerRegistrar.register(configuration,
                List.of(Status.class, Plain.class, Color.class, Toggle.class));
        assertThat(registered).containsExactly(Status.class, Color.class, Toggle.class);
        assertThat(BaseEnumTypeHandlerRegistrar.isRegistered(configuration, Plain.class)).isFalse();
        configuration.addMapper(RowMapper.class);
        // openSession(true) autocommits, so CREATE and INSERT need no explicit commit.
        try (SqlSession session = new SqlSessionFactoryBuilder().build(configuration).openSession(true)) {
            RowMapper mapper = session.getMapper(RowMapper.class);
            mapper.create();
            mapper.insert(1, Status.ON, Color.BLUE, Toggle.ON);
            // Status.ON is stored as its value 1.
            assertThat(mapper.rawStatus(1)).isEqualTo(1);
            Row row = mapper.find(1);
            assertThat(row.status).isEqualTo(Status.ON);
            assertThat(row.color).isEqualTo(Color.BLUE);
            assertThat(row.toggle).isEqualTo(Toggle.ON);
            mapper.insertRaw(2);
            // Reading status 9 fails, and the message lists the allowed values 1 and 0.
            assertThatThrownBy(() -> mapper.find(2)).hasStackTraceContaining("可选值：1, 0");
        }
    }

    @Test
    void duplicateValuesFailAtRegistration() {
        // The duplicate is caught while registering, before any SQL runs, and the message names
        // the shared value 7.
        assertThatThrownBy(() -> BaseEnumTypeHandlerRegistrar.register(new Configuration(), List.of(Dup.class)))
                .isInstanceOf(IllegalStateException.class)
                .hasMessageContaining("value=7");
    }
}
