package cn.renveren.starter.json.enums;

import cn.renveren.starter.core.enums.BaseEnum;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonValue;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;

import org.jspecify.annotations.Nullable;

import tools.jackson.core.Version;
import tools.jackson.databind.BeanDescription;
import tools.jackson.databind.DeserializationConfig;
import tools.jackson.databind.JacksonModule;
import tools.jackson.databind.JavaType;
import tools.jackson.databind.SerializationConfig;
import tools.jackson.databind.ValueDeserializer;
import tools.jackson.databind.ValueSerializer;
import tools.jackson.databind.deser.Deserializers;
import tools.jackson.databind.introspect.AnnotatedMember;
import tools.jackson.databind.ser.Serializers;
import tools.jackson.databind.util.ClassUtil;

/**
 * 全局注册 {@link BaseEnum} 的序列化/反序列化能力。
 * <ul>
 *   <li>序列化：输出枚举的 {@code getValue()} 原始值</li>
 *   <li>反序列化：按 JSON 标量的文本匹配 {@code getValue()}</li>
 *   <li><b>显式声明优先</b>：若枚举声明了 {@code @JsonValue} / {@code @JsonFormat(POJO|OBJECT)}，
 *       本模块识别为显式形态并让 Jackson 走自己的路径（避免双重解释）</li>
 * </ul>
 */
public final class BaseEnumModule extends JacksonModule {

    private static final String MODULE_NAME = "renveren-base-enum";

    @Override
    public String getModuleName() {
        return MODULE_NAME;
    }

    @Override
    public Version version() {
        return Version.unknownVersion();
    }

    @Override
    public void setupModule(SetupContext context) {
        // Serializers and deserializers each keep their own IndexCache, so an enum's index is
        // built once on each side.
        context.addSerializers(new BaseEnumSerializers());
        context.addDeserializers(new BaseEnumDeserializers());
    }

    /**
     * 判断该类型是否由本模块接管（避免与枚举自己的 {@code @JsonValue} / {@code @JsonFormat(POJO|OBJECT)} 冲突）。
     *
     * @param type      目标类型
     * @param beanDesc  BeanDescription（可为 null）
     * @return true 由 BaseEnum 协议接管
     */
    private static boolean shouldHandle(JavaType type, BeanDescription.@Nullable Supplier beanDesc) {
        // Only enums that implement BaseEnum are taken over. Any other type returns false, so
        // Jackson's normal lookup continues.
        if (!type.isEnumType()) {
            return false;
        }
        Class<?> raw = type.getRawClass();
        if (!BaseEnum.class.isAssignableFrom(raw)) {
            return false;
        }

        // An enum that declares its own JSON shape keeps it, so its value is not interpreted
        // twice.
        return !hasExplicitJsonShape(raw, beanDesc);
    }

    /**
     * 枚举是否显式声明了 JSON 形态（{@code @JsonValue} 或 {@code @JsonFormat(POJO|OBJECT)}）。
     *
     * @param raw      枚举 Class
     * @param supplier BeanDescription（可为 null）
     * @return true 已显式声明：本模块不接管
     */
    private static boolean hasExplicitJsonShape(Class<?> raw, BeanDescription.@Nullable Supplier supplier) {
        // Without a description the annotations cannot be inspected. The enum is then treated as
        // having no explicit shape, and this module takes it over.
        if (supplier == null) {
            return false;
        }
        BeanDescription bd = supplier.get();
        AnnotatedMember jsonValueAccessor = bd.findJsonValueAccessor();
        if (jsonValueAccessor != null) {
            return true;                        // 有 @JsonValue 方法，Jackson 会使用它
        }
        // POJO or OBJECT means the enum asked to be written as an object, not as a scalar.
        JsonFormat.Shape shape = supplier.findExpectedFormat(raw).getShape();
        if (shape == JsonFormat.Shape.POJO || shape == JsonFormat.Shape.OBJECT) {
            return true;
        }
        // Also covers @JsonValue placed on the type itself, not only on an accessor.
        return bd.getClassInfo().hasAnnotation(JsonValue.class);
    }

    /**
     * 按 Class 缓存 {@link BaseEnumIndex}，避免重复构建。
     */
    private static final class IndexCache {
        /**
         * Class objects are compared by identity. The map is synchronized, so computeIfAbsent
         * builds each index at most once per cache.
         */
        private final Map<Class<?>, BaseEnumIndex<?>> cache = Collections.synchronizedMap(new IdentityHashMap<>());

        BaseEnumIndex<?> get(Class<?> enumClass) {
            // A raw cast is needed because Class<?> cannot meet the enum and BaseEnum bound;
            // shouldHandle has already checked both. If of throws on duplicate values, nothing is
            // stored, so every later lookup throws again. A constant with a body has its own
            // subclass, so the index is built on the enum class that declares it.
            return cache.computeIfAbsent(ClassUtil.findEnumType(enumClass), c -> BaseEnumIndex.of((Class) c));
        }
    }

    private static final class BaseEnumSerializers implements Serializers {

        private final IndexCache indexCache = new IndexCache();

        @Override
        public @Nullable ValueSerializer<?> findEnumSerializer(SerializationConfig config, JavaType type, BeanDescription.@Nullable Supplier beanDesc,
                JsonFormat.@Nullable Value formatOverrides) {
            if (!shouldHandle(type, beanDesc)) {
                // Returning null lets Jackson try its other serializer providers.
                return null;
            }
            return newSerializer(indexCache.get(type.getRawClass()));
        }
    }

    private static ValueSerializer<?> newSerializer(BaseEnumIndex<?> index) {
        return new BaseEnumSerializer(index);
    }

    private static final class BaseEnumDeserializers implements Deserializers {

        private final IndexCache indexCache = new IndexCache();

        @Override
        public @Nullable ValueDeserializer<?> findEnumDeserializer(JavaType type, DeserializationConfig config, BeanDescription.@Nullable Supplier beanDesc) {
            if (!shouldHandle(type, beanDesc)) {
                // Returning null lets Jackson try its other deserializer providers.
                return null;
            }
            return newDeserializer(indexCache.get(type.getRawClass()));
        }

        @Override
        public boolean hasDeserializerFor(DeserializationConfig config, Class<?> valueType) {
            // Answers from the class alone. The explicit-shape check runs only in
            // findEnumDeserializer.
            return valueType.isEnum() && BaseEnum.class.isAssignableFrom(valueType);
        }
    }

    private static ValueDeserializer<?> newDeserializer(BaseEnumIndex<?> index) {
        return new BaseEnumDeserializer(index);
    }
}
