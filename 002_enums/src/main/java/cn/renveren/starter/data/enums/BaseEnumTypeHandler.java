package cn.renveren.starter.data.enums;

import cn.renveren.starter.core.enums.BaseEnum;

import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Arrays;
import java.util.Objects;

import org.apache.ibatis.type.BaseTypeHandler;
import org.apache.ibatis.type.JdbcType;
import org.jspecify.annotations.Nullable;

/**
 * MyBatis 通用枚举 TypeHandler：把任意 {@link BaseEnum} 实现按其 {@code value} 落库/回填。
 *
 * <p>每个枚举注册一个 TypeHandler 实例，参数按 value 的运行时类型选用 JDBC 绑定方式
 * （Integer → setInt、String → setString …），读出时按 value 文本反查枚举（value 为 Boolean 时列按 Boolean 读出）。
 * 注册通过 {@link BaseEnumTypeHandlerRegistrar} 完成。
 *
 * <ol>
 *   <li>枚举类型由<b>显式 Class 参数</b>传入，不做泛型擦除下的反射推断。</li>
 *   <li>读出<b>按 value 文本反查</b>（而非 {@code Enum.valueOf(name)}），与 {@link #setNonNullParameter}
 *       写入 value 对称；反查索引在构造时建好。</li>
 * </ol>
 *
 * @param <E> 枚举常量类型（同时是 {@link BaseEnum} 的实现者）
 */
public class BaseEnumTypeHandler<E extends Enum<E> & BaseEnum<?>> extends BaseTypeHandler<E> {

    /** 该枚举的 value→常量 索引，由 {@link BaseEnumIndex} 统一构建与重复校验。 */
    private final BaseEnumIndex<E> index;

    /** value 为 Boolean 的枚举：列按 Boolean 读出，与 setBoolean 写入对称。 */
    private final boolean booleanValued;

    public BaseEnumTypeHandler(Class<E> enumType) {
        Objects.requireNonNull(enumType, "enumType");
        // The index is built once per handler. A duplicate value throws IllegalStateException
        // here, so the error shows up at registration, not at the first query.
        this.index = BaseEnumIndex.of(enumType);
        this.booleanValued = Arrays.stream(enumType.getEnumConstants()).anyMatch(c -> c.getValue() instanceof Boolean);
    }

    @Override
    public void setNonNullParameter(PreparedStatement ps, int i, E parameter, @Nullable JdbcType jdbcType)
            throws SQLException {
        Object value = parameter.getValue();
        if (value == null) {
            // value 为 null 时绑定 SQL NULL。
            ps.setNull(i, Types.NULL);
            return;
        }
        // Only these four types get a typed setter. Short, BigDecimal, enums and other types fall
        // through to setObject.
        if (value instanceof Integer v) {
            ps.setInt(i, v);
        } else if (value instanceof Long v) {
            ps.setLong(i, v);
        } else if (value instanceof String v) {
            ps.setString(i, v);
        } else if (value instanceof Boolean v) {
            ps.setBoolean(i, v);
        } else {
            // 其它类型交给驱动，按对象绑定。
            ps.setObject(i, value);
        }
    }

    @Override
    public @Nullable E getNullableResult(ResultSet rs, String columnName) throws SQLException {
        // Every column is read as text whatever its SQL type. An INT column holding 1 is looked up
        // as "1", which matches the key String.valueOf gives an Integer 1 value. A Boolean-valued
        // enum's column is read as a Boolean, since drivers give its text as TRUE or t, not "true".
        return fromDb(booleanValued ? Objects.toString(rs.getObject(columnName, Boolean.class), null)
                : rs.getString(columnName));
    }

    @Override
    public @Nullable E getNullableResult(ResultSet rs, int columnIndex) throws SQLException {
        return fromDb(booleanValued ? Objects.toString(rs.getObject(columnIndex, Boolean.class), null)
                : rs.getString(columnIndex));
    }

    @Override
    public @Nullable E getNullableResult(CallableStatement cs, int columnIndex) throws SQLException {
        return fromDb(booleanValued ? Objects.toString(cs.getObject(columnIndex, Boolean.class), null)
                : cs.getString(columnIndex));
    }

    /**
     * 按数据库值反查枚举。
     *
     * <p><b>按 value 反查</b>而非 {@code Enum.valueOf(name)}：{@link #setNonNullParameter} 写的就是 value，
     * 所以列里存的是 value，读出按 value 才与写侧对称。
     * 数据库里有值但枚举无对应 value =「DB 与枚举定义不一致」，抛 {@link IllegalStateException} 暴露问题，
     * 不静默回填 {@code null}。
     */
    private @Nullable E fromDb(@Nullable String dbValue) {
        // SQL NULL maps to a null field. Only a non-null value with no matching constant is
        // treated as an error.
        if (dbValue == null) {
            return null;
        }
        E matched = index.findByValueText(dbValue);
        if (matched == null) {
            throw new IllegalStateException("枚举 " + index.enumType().getName()
                    + " 不支持数据库值 value=" + dbValue + "，可选值：" + index.valueTexts()
                    + "；请检查数据是否与代码中的枚举定义一致");
        }
        return matched;
    }
}
