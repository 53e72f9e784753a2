/*
 * Finds the enum types that implement BaseEnum, either under given packages (scan) or across the
 * whole classpath with a cap on examined resources (scanAll). Both paths let a Spring classpath
 * scanner filter candidates by class metadata, then load each candidate without initializing it
 * and keep only non-abstract enums, collected in first-seen order with repeats dropped. The capped
 * path uses a scanner subclass that counts every resource it examines, rejects framework package
 * prefixes, and stops by throwing a private signal that scanAll catches and logs as a warning
 * instead of failing. Neither method keeps state between calls.
 */
package cn.renveren.starter.data.enums;

import cn.renveren.starter.core.enums.BaseEnum;

import java.io.IOException;
import java.lang.reflect.Modifier;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.context.annotation.ClassPathScanningCandidateComponentProvider;
import org.springframework.core.type.classreading.MetadataReader;
import org.springframework.core.type.filter.AssignableTypeFilter;

/**
 * 包扫描期工具：把给定的根包展开为其下的 {@link BaseEnum} 枚举类型。
 *
 * <p>基于 Spring 的扫描器 {@link ClassPathScanningCandidateComponentProvider}：
 * <ul>
 *   <li>{@code useDefaultFilters=false}：关掉「只扫 @Component / JSR-330 类型」的默认过滤
 *       （枚举不是 Spring 组件，否则会被漏掉）；</li>
 *   <li>{@code addIncludeFilter(AssignableTypeFilter(BaseEnum))} 在元数据层先筛掉非 {@link BaseEnum} 候选；</li>
 *   <li>再经 {@link #resolveEnumType} 把候选加载为 {@code Class<?>}，仅保留真正的非抽象 enum。</li>
 * </ul>
 */
public final class BaseEnumScanner {

    private static final Logger log = LoggerFactory.getLogger(BaseEnumScanner.class);

    /** 全盘扫描的根：空串 = 类路径根（无包前缀），即整条类路径。 */
    private static final String CLASSPATH_ROOT = "";

    /** 全量模式默认资源上界。 */
    public static final long DEFAULT_MAX_RESOURCES = 20_000;

    /**
     * 全量诊断（{@link #scanAll}）扫描时跳过的类名前缀——平台/框架/工具类，
     * 不会有业务 {@link BaseEnum}，跳过可缩短扫描时间。
     */
    private static final List<String> SKIPPED_CLASS_PREFIXES = List.of(
            "java.", "javax.", "jakarta.", "jdk.", "sun.", "com.sun.",
            "groovy.", "org.codehaus.groovy.", "org.springframework.", "org.apache.",
            "org.slf4j.", "org.jspecify.", "com.fasterxml.", "com.google.", "io.netty.",
            "io.micrometer.", "ch.qos.", "lombok.", "org.junit.", "org.mockito.",
            "net.bytebuddy.", "reactor.", "com.baomidou.", "com.zaxxer.", "cn.hutool.");

    private BaseEnumScanner() {
        // 工具类，禁止实例化
    }

    /**
     * 扫描根包，返回其下所有实现 {@link BaseEnum} 的枚举类型；空包列表返回空列表。
     *
     * @param basePackages 根包列表；{@code null} 或空白项被跳过
     * @return 枚举类型的不可变列表（按扫描到的顺序）
     */
    public static List<Class<?>> scan(Iterable<String> basePackages) {
        Objects.requireNonNull(basePackages, "basePackages");
        // A LinkedHashSet keeps first-seen order and drops repeats, so overlapping packages such
        // as "a.b" and "a.b.c" yield each enum once, at the position where it was first found.
        Set<Class<?>> found = new LinkedHashSet<>();
        // One scanner instance serves every package in the loop, since its only configuration is
        // the include filter.
        ClassPathScanningCandidateComponentProvider scanner = newScanner();
        for (String basePackage : basePackages) {
            if (basePackage == null || basePackage.isBlank()) {
                continue;
            }
            collect(scanner, basePackage, found);
        }
        if (log.isDebugEnabled()) {
            log.debug("[renveren-starter] base-enum scan finished, {} enum type(s) found.", found.size());
        }
        // The result is an unmodifiable copy, so callers cannot add to it.
        return List.copyOf(found);
    }

    /**
     * 全量扫描整条类路径（{@link #DEFAULT_MAX_RESOURCES} 上界），用于「是否零实现」的诊断。
     */
    public static List<Class<?>> scanAll() {
        return scanAll(DEFAULT_MAX_RESOURCES);
    }

    /** 全量扫描，{@code maxResources} 为本次扫描可检查的候选资源上界；超限时返回已找到的部分结果。 */
    public static List<Class<?>> scanAll(long maxResources) {
        // Zero or negative caps are rejected up front, because the counter check would otherwise
        // abort on the very first resource.
        if (maxResources <= 0) {
            throw new IllegalArgumentException("maxResources 必须为正数: " + maxResources);
        }
        Set<Class<?>> found = new LinkedHashSet<>();
        // 上界扫描器：超限即以受控异常中止 findCandidateComponents。
        BoundedScanner scanner = new BoundedScanner(maxResources);
        // A fresh BoundedScanner is built on each call, so its examined counter starts at zero
        // every time.
        try {
            for (BeanDefinition candidate : scanner.findCandidateComponents(CLASSPATH_ROOT)) {
                Class<?> enumType = resolveEnumType(candidate.getBeanClassName());
                if (enumType != null) {
                    found.add(enumType);
                }
            }
        } catch (RuntimeException ex) {
            // Any other runtime failure is rethrown unchanged; only the abort signal is turned
            // into a warning.
            if (!isScanAborted(ex)) {
                throw ex;
            }
            log.warn("[renveren-starter] base-enum 全量诊断扫描已达上界（{} 个资源）并中止，" +
                            "结论可能不完整（只用于判断「是否零实现」，不作业务判据）。", maxResources);
        }
        if (log.isDebugEnabled()) {
            log.debug("[renveren-starter] base-enum full-classpath scan finished, {} enum type(s) found.", found.size());
        }
        return List.copyOf(found);
    }

    private static ClassPathScanningCandidateComponentProvider newScanner() {
        ClassPathScanningCandidateComponentProvider scanner =
                new ClassPathScanningCandidateComponentProvider(false);
        // 只要 BaseEnum 的实现者
        scanner.addIncludeFilter(new AssignableTypeFilter(BaseEnum.class));
        return scanner;
    }

    /**
     * 带扫描资源上界的扫描器：在 {@link #isCandidateComponent(MetadataReader)} 入口计数，
     * 超过 {@code maxResources} 即抛 {@link ScanAbortedException} 中止扫描。
     *
     * <p><b>跳过平台/框架包</b>：{@link #SKIPPED_CLASS_PREFIXES} 下的类不可能有业务 BaseEnum，直接判为非候选。
     * 分包扫描（{@link #scan}）不计资源上界，也不跳过任何包。
     */
    private static final class BoundedScanner extends ClassPathScanningCandidateComponentProvider {

        private final long maxResources;
        /**
         * Counts every resource offered to isCandidateComponent, skipped framework classes
         * included.
         */
        private long examined;

        BoundedScanner(long maxResources) {
            // 与 newScanner 同一口径：只筛出 BaseEnum 实现者。
            super(false);
            addIncludeFilter(new AssignableTypeFilter(BaseEnum.class));
            this.maxResources = maxResources;
        }

        @Override
        protected boolean isCandidateComponent(MetadataReader metadataReader) throws IOException {
            // Pre-increment compares the new count: with maxResources 3, resources one to three
            // pass and the fourth throws, so at most maxResources resources are checked.
            if (++examined > maxResources) {
                throw new ScanAbortedException();
            }
            // Skipped names are rejected before the include filter runs, so the BaseEnum
            // assignability check is never made for them.
            if (isSkipped(metadataReader.getClassMetadata().getClassName())) {
                return false;   // 平台/框架类不可能是业务 BaseEnum，诊断结论不变
            }
            return super.isCandidateComponent(metadataReader);
        }

        /**
         * Plain prefix match on the fully qualified name: "org.apache.ibatis.X" matches
         * "org.apache.", while "org.apachex.Y" does not, because each prefix ends with a dot.
         */
        private static boolean isSkipped(String className) {
            for (String prefix : SKIPPED_CLASS_PREFIXES) {
                if (className.startsWith(prefix)) {
                    return true;
                }
            }
            return false;
        }
    }

    /** 扫描超限中止信号（非错误，由 {@link #scanAll} 捕获）。 */
    private static final class ScanAbortedException extends RuntimeException {
        ScanAbortedException() {
            // No message or cause, with suppression and stack-trace capture both disabled, so
            // throwing it as a control signal is cheap.
            super(null, null, false, false);
        }
    }

    private static boolean isScanAborted(Throwable throwable) {
        // Walks the whole cause chain, so the signal is still recognized when the scanning code
        // rethrows it wrapped in another exception.
        for (Throwable cur = throwable; cur != null; cur = cur.getCause()) {
            if (cur instanceof ScanAbortedException) {
                return true;
            }
        }
        return false;
    }

    private static void collect(ClassPathScanningCandidateComponentProvider scanner,
                                String basePackage,
                                Set<Class<?>> found) {
        // Results are merged into the caller's set, so later packages only add enums not already
        // seen.
        for (BeanDefinition candidate : scanner.findCandidateComponents(basePackage)) {
            Class<?> enumType = resolveEnumType(candidate.getBeanClassName());
            if (enumType != null) {
                found.add(enumType);
            }
        }
    }

    /**
     * 把候选 bean 的类名解析为真正的枚举类型。
     *
     * <p>{@code initialize=false} 只取 {@link Class} 句柄不跑 {@code <clinit>}；
     * 非枚举或抽象枚举返回 {@code null}；加载失败仅记 warn 并返回 {@code null}。
     */
    private static @Nullable Class<?> resolveEnumType(@Nullable String className) {
        // A candidate without a class name is ignored rather than failing the scan.
        if (className == null) {
            return null;
        }
        try {
            // Passing false leaves static initializers unrun, so enum constants are not created
            // merely by scanning.
            Class<?> candidate = Class.forName(className, /* initialize */ false, classLoader());
            // The metadata filter also matches interfaces and ordinary classes implementing
            // BaseEnum; this check keeps only concrete enum types.
            if (!candidate.isEnum() || Modifier.isAbstract(candidate.getModifiers())) {
                return null;
            }
            return candidate;
        } catch (ClassNotFoundException ex) {
            log.warn("[renveren-starter] base-enum candidate '{}' cannot be loaded, skipped.", className, ex);
            return null;
        }
    }

    /** 扫描/加载用的类加载器：优先线程上下文类加载器，其次本类加载器。 */
    private static ClassLoader classLoader() {
        // The thread's context loader is tried first, so classes visible to it resolve; the
        // fallback covers threads that have no context loader set.
        ClassLoader contextClassLoader = Thread.currentThread().getContextClassLoader();
        return contextClassLoader != null ? contextClassLoader : BaseEnumScanner.class.getClassLoader();
    }
}
