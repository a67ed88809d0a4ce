/*
 * Intercepts methods carrying DoRateLimiter and decides per call whether to run them, using a
 * per-minute counter and a one-day blacklist kept through IRedissonService. The switch field is
 * written from ZooKeeper by the configuration post processor, and limiting runs only when it
 * equals OPEN's value. The annotation's loader type picks a loader that pulls a key value from the
 * arguments or a token. Blocked calls never reach the method and get an object built from
 * returnJson instead.
 */
package cc.jq1024.middleware.ratelimiter.aop;

import cc.jq1024.middleware.ratelimiter.annotations.DCCValue;
import cc.jq1024.middleware.ratelimiter.annotations.DoRateLimiter;
import cc.jq1024.middleware.ratelimiter.config.RateLimiterProperties;
import cc.jq1024.middleware.ratelimiter.domain.model.valobj.RateLimiterDccType;
import cc.jq1024.middleware.ratelimiter.domain.model.valobj.RateLimiterRedisKey;
import cc.jq1024.middleware.ratelimiter.domain.service.IPropertyLoader;
import cc.jq1024.middleware.ratelimiter.domain.service.facotry.DefaultPropertyLoaderFactory;
import cc.jq1024.middleware.redisson.IRedissonService;

import com.alibaba.fastjson.JSON;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.lang.reflect.Method;
import java.util.concurrent.TimeUnit;

import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Pointcut;
import org.aspectj.lang.reflect.MethodSignature;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
@Aspect
public class RateLimiterAop {

    private static final Logger log = LoggerFactory.getLogger(RateLimiterAop.class);

    @JsonIgnore
    private final IRedissonService redissonService;
    private final DefaultPropertyLoaderFactory propertyLoaderFactory;
    private final RateLimiterProperties properties;

    /**
     * Holds the raw node string set by the post processor; it is null before that, which the
     * equals check below treats as off.
     */
    @DCCValue(RateLimiterDccType.OPEN)
    private String rateLimiterSwitch;

    public RateLimiterAop(IRedissonService redissonService, DefaultPropertyLoaderFactory factory, RateLimiterProperties properties) {
        this.redissonService = redissonService;
        this.propertyLoaderFactory = factory;
        this.properties = properties;
    }

    @Pointcut("@annotation(cc.jq1024.middleware.ratelimiter.annotations.DoRateLimiter)")
    public void aopPoint() {
    }

    @Around("aopPoint() && @annotation(rateLimiter)")
    public Object doRouter(ProceedingJoinPoint joinPoint, DoRateLimiter rateLimiter) throws Throwable {
        // 校验规则设置
        if (rateLimiter.permitsPerMinute() <= 0) throw new IllegalArgumentException("permitsPerMinute must be greater than 0");

        // DCC 配置判断；是否开启限流
        if (!RateLimiterDccType.OPEN.getValue().equals(rateLimiterSwitch)) {
            log.info("当前未开启接口限流");
            return joinPoint.proceed();
        }

        // 注解校验
        String property = rateLimiter.paramKey();
        if (null == property || property.isEmpty())
            throw new IllegalArgumentException("annotation RateLimiter key is null");

        // 从入参、token关键词中获取
        String propertyLoaderType = rateLimiter.propertyLoaderType().getValue();
        // Loaders are looked up by the string value of the loader type, which has to equal the
        // bean name the loader was registered under.
        IPropertyLoader propertyLoader = propertyLoaderFactory.getPropertyLoaderMap().get(propertyLoaderType);
        String propertyValue = propertyLoader.PropertyLoader(rateLimiter.paramKey(),
                rateLimiter.tokenKey(), joinPoint.getArgs());
        // A loader result equal to ALL's value skips every counter and blacklist check.
        if (DefaultPropertyLoaderFactory.PropertyLoaderType.ALL.getValue().equals(propertyValue)) return joinPoint.proceed(); // 解析为 all 则不走限流 并放行

        // Both keys end with the extracted value, so each distinct value gets its own counter and
        // its own blacklist entry.
        String blacklistCacheKey = properties.getBasePrefix() + RateLimiterRedisKey.BLACK_LIST.getKey() + propertyValue;
        String perSecondsCacheKey = properties.getBasePrefix() + RateLimiterRedisKey.PER_SECONDS.getKey() + propertyValue;
        Method method = getMethod(joinPoint);

        // 黑名单判断
        if (redissonService.isExists(blacklistCacheKey)) {
            log.info("限流-黑名单拦截(24h)：{}", propertyValue);
            return returnObject(rateLimiter, method);
        }

        // 访问次数判断
        Integer permitsThisMinute = redissonService.getValue(perSecondsCacheKey);
        if (null == permitsThisMinute) {
            // The one-minute expiry is set only on this first write.
            redissonService.setValue(perSecondsCacheKey, 1, 1L, TimeUnit.MINUTES);
            return joinPoint.proceed();
        }
        if (permitsThisMinute < rateLimiter.permitsPerMinute() && redissonService.incr(perSecondsCacheKey) <= rateLimiter.permitsPerMinute()) {
            // 放行
            return joinPoint.proceed();
        }

        // 超出访问拦截指定时间
        redissonService.setValue(blacklistCacheKey, propertyValue, 1L, TimeUnit.DAYS);
        return returnObject(rateLimiter, method);
    }


    /**
     * 获取真实 method 对象
     *
     * @param jp JoinPoint
     * @return Method
     * @throws NoSuchMethodException 异常信息
     */
    private Method getMethod(JoinPoint jp) throws NoSuchMethodException {
        MethodSignature methodSignature = (MethodSignature) jp.getSignature();
        // Class.getMethod finds only public methods, so a non-public advised method throws
        // NoSuchMethodException here.
        return jp.getTarget().getClass().getMethod(methodSignature.getName(), methodSignature.getParameterTypes());
    }

    /**
     * 获取返回值类型对象
     *
     * @param rateLimiter DoRateLimiter
     * @param method      Method
     * @return Object
     * @throws IllegalAccessException 异常信息
     * @throws InstantiationException 异常信息
     */
    private Object returnObject(DoRateLimiter rateLimiter, Method method) throws IllegalAccessException, InstantiationException {
        Class<?> returnType = method.getReturnType();
        String returnJson = rateLimiter.returnJson();
        // An empty returnJson needs a no-argument constructor on the return type; any other text
        // is parsed into that type.
        if ("".equals(returnJson)) return returnType.newInstance();
        return JSON.parseObject(returnJson, returnType);
    }
}
