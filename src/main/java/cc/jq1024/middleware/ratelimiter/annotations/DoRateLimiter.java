package cc.jq1024.middleware.ratelimiter.annotations;

import cc.jq1024.middleware.ratelimiter.domain.service.facotry.DefaultPropertyLoaderFactory;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 动态限流注解
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface DoRateLimiter {

    // 限流次数 每分钟
    int permitsPerMinute() default 20;

    // 限流属性Key，取值于入参参数名称
    String paramKey() default "userId";

    // 获取指定Token Key 名称
    String tokenKey() default "Authorization";

    // 限流属性提取类型，例如 paramKey 可取值方式，入参Param、解析Token中的属性
    DefaultPropertyLoaderFactory.PropertyLoaderType propertyLoaderType() default DefaultPropertyLoaderFactory.PropertyLoaderType.PARAMS_TYPE;

    // 拦截后返回的json内容，需要和对应的方法返回类型相同，如设置为空串则返回该类型的新实例
    String returnJson() default "{\"code\":\"rate-limiter-401\",\"info\":\"接口限流，请稍后再试。\"}";
}
