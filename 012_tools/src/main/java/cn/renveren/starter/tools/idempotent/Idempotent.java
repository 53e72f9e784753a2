package cn.renveren.starter.tools.idempotent;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 接口幂等注解
 * <p>
 * 用于防止用户重复提交，支持自定义业务标识、锁定时间和错误提示信息。
 */
@Documented
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface Idempotent {

	/**
	 * 业务唯一标识，默认为空
	 */
	String key() default "";

	/**
	 * 锁定间隔时间
	 * <p>
	 * 在此时间段内，同一个业务键无法再次提交
	 */
	int interval() default 5;

	/**
	 * 重复提交时的错误提示信息
	 */
	String message() default "请勿重复提交";

}
