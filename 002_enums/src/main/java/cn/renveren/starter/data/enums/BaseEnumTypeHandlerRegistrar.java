package cn.renveren.starter.data.enums;

import cn.renveren.starter.core.enums.BaseEnum;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.apache.ibatis.session.Configuration;
import org.apache.ibatis.type.TypeHandlerRegistry;
import org.jspecify.annotations.Nullable;

/**
 * MyBatis {@link Configuration} 处理期工具：把 {@link BaseEnum} 枚举类型逐个登记为 {@link BaseEnumTypeHandler}。
 *
 * <p>安全注册：<b>只注册 {@link BaseEnum} 枚举</b>，其它类型原样跳过，不影响已有的枚举 handler。
 */
public final class BaseEnumTypeHandlerRegistrar {

    private BaseEnumTypeHandlerRegistrar() {
        // 工具类，禁止实例化
    }

    /**
     * 把给定枚举类型登记为 TypeHandler。非 {@link BaseEnum} 枚举被跳过（不抛错）。
     *
     * @param configuration MyBatis 配置对象
     * @param enumTypes 待注册的枚举类型，通常为扫描器的结果
     * @return 实际登记的枚举类型列表
     */
    public static List<Class<?>> register(Configuration configuration, Iterable<Class<?>> enumTypes) {
        Objects.requireNonNull(configuration, "configuration");
        TypeHandlerRegistry registry = configuration.getTypeHandlerRegistry();
        List<Class<?>> registered = new ArrayList<>();
        // enumTypes must not be null. Null elements are skipped inside registerOne.
        for (Class<?> enumType : enumTypes) {
            Class<?> registeredType = registerOne(registry, enumType);
            // Only types actually registered are collected, in input order.
            if (registeredType != null) {
                registered.add(registeredType);
            }
        }
        return registered;
    }

    /**
     * 登记单个枚举；{@code null}、非枚举或非 {@link BaseEnum} 枚举返回 {@code null}。
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    private static @Nullable Class<?> registerOne(TypeHandlerRegistry registry, @Nullable Class<?> enumType) {
        // The BaseEnum check keeps the raw cast below within the handler's bounds.
        if (enumType == null || !enumType.isEnum() || !BaseEnum.class.isAssignableFrom(enumType)) {
            return null;
        }
        // 类型已在上面校验，这里用原始类型满足 BaseEnumTypeHandler 的泛型边界。
        registry.register(enumType, new BaseEnumTypeHandler<>((Class) enumType));
        return enumType;
    }

    /**
     * 该枚举类型的 TypeHandler 是否为 {@link BaseEnumTypeHandler}。
     */
    public static boolean isRegistered(Configuration configuration, Class<?> enumType) {
        // Returns false when no handler is found or a different handler is registered for the
        // type.
        return configuration.getTypeHandlerRegistry().getTypeHandler(enumType)
                instanceof BaseEnumTypeHandler;
    }
}
