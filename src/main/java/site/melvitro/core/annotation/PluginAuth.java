package site.melvitro.core.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 会员授权校验注解
 * 用于标记需要鉴权的接口
 */
@Target({ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
public @interface PluginAuth {
    /**
     * 商品名称或分组名称
     */
    String value() default "";
}
