/*
 * Offers one limited method for each annotation case the tests need: the default loader, an empty
 * returnJson, zero permits, an empty paramKey, the token loader and ALL. greeting is a @DCCValue
 * field that DccTest changes through its node under this class's path.
 */
package cc.jq1024.middleware.ratelimiter.test;

import cc.jq1024.middleware.ratelimiter.annotations.DCCValue;
import cc.jq1024.middleware.ratelimiter.annotations.DoRateLimiter;
import cc.jq1024.middleware.ratelimiter.domain.service.facotry.DefaultPropertyLoaderFactory.PropertyLoaderType;

import org.springframework.stereotype.Service;

/**
 * Methods guarded the ways a user guards them; each returns an answer with code "0000" when it runs.
 */
@Service
public class LimitedService {

    @DCCValue
    private String greeting;

    public String greeting() {
        return greeting;
    }

    @DoRateLimiter(permitsPerMinute = 2)
    public Result byParam(Request request) {
        return Result.ok();
    }

    /**
     * With one permit, the second call is refused; with returnJson empty, the test expects a new
     * Result whose code is null.
     */
    @DoRateLimiter(permitsPerMinute = 1, returnJson = "")
    public Result emptyReturnJson(Request request) {
        return Result.ok();
    }

    /**
     * ParamLimiterTest expects zero permits to throw IllegalArgumentException on the call instead
     * of returning an answer.
     */
    @DoRateLimiter(permitsPerMinute = 0)
    public Result noPermits(Request request) {
        return Result.ok();
    }

    /**
     * An empty paramKey is likewise expected to throw IllegalArgumentException.
     */
    @DoRateLimiter(paramKey = "")
    public Result noParamKey(Request request) {
        return Result.ok();
    }

    @DoRateLimiter(permitsPerMinute = 2, propertyLoaderType = PropertyLoaderType.TOKEN_TYPE)
    public Result byToken(Request request) {
        return Result.ok();
    }

    @DoRateLimiter(permitsPerMinute = 1, propertyLoaderType = PropertyLoaderType.ALL)
    public Result all(Request request) {
        return Result.ok();
    }

    /**
     * Getters alone are enough, since the parameter loader reads any readable bean property by
     * name.
     */
    public static class Request {
        private final String userId;
        private final String authorization;

        public Request(String userId, String authorization) {
            this.userId = userId;
            this.authorization = authorization;
        }

        public String getUserId() {
            return userId;
        }

        public String getAuthorization() {
            return authorization;
        }
    }

    public static class Result {
        public String code;
        public String info;

        static Result ok() {
            Result result = new Result();
            // info is left null on success, and only code is asserted.
            result.code = "0000";
            return result;
        }
    }
}
