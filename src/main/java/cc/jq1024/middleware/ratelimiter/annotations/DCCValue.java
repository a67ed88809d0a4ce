/*
 * Marks a String field whose value is kept in a ZooKeeper node by the configuration post
 * processor; value() is written only when that node is first created.
 */
package cc.jq1024.middleware.ratelimiter.annotations;

import cc.jq1024.middleware.ratelimiter.domain.model.valobj.RateLimiterDccType;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 定义对应的注解类型 DCC 使用的注解
 */
@Documented
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface DCCValue {
    RateLimiterDccType value() default RateLimiterDccType.CLOSE;
}
