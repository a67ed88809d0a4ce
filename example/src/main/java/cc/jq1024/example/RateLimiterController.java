/*
 * Three GET endpoints, each allowing two calls per minute. They differ only in the loader that
 * picks the value the limiter counts by: the default parameter loader, the token loader, or ALL.
 * Each returns code 0000 when the call gets through.
 */
package cc.jq1024.example;

import cc.jq1024.middleware.ratelimiter.annotations.DoRateLimiter;
import cc.jq1024.middleware.ratelimiter.domain.service.facotry.DefaultPropertyLoaderFactory.PropertyLoaderType;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class RateLimiterController {

    /**
     * No loader type is given here; the test suite's matching method expects counts to be kept per
     * userId value.
     */
    @DoRateLimiter(permitsPerMinute = 2)
    @GetMapping("/param")
    public Result param(Request request) {
        return Result.ok();
    }

    @DoRateLimiter(permitsPerMinute = 2, propertyLoaderType = PropertyLoaderType.TOKEN_TYPE)
    @GetMapping("/token")
    public Result token(Request request) {
        return Result.ok();
    }

    /**
     * For ALL, the tests expect no refusal even past the permits, so permitsPerMinute does not
     * refuse any call here.
     */
    @DoRateLimiter(permitsPerMinute = 2, propertyLoaderType = PropertyLoaderType.ALL)
    @GetMapping("/all")
    public Result all(Request request) {
        return Result.ok();
    }

    /**
     * Spring binds query parameters to this unannotated argument through the setters, so userId
     * and authorization must keep these names to be found.
     */
    public static class Request {
        private String userId;
        private String authorization;

        public String getUserId() {
            return userId;
        }

        public void setUserId(String userId) {
            this.userId = userId;
        }

        public String getAuthorization() {
            return authorization;
        }

        public void setAuthorization(String authorization) {
            this.authorization = authorization;
        }
    }

    public static class Result {
        public String code;
        public String info;

        static Result ok() {
            Result result = new Result();
            // The tests expect a refused call to carry rate-limiter-401 instead of this code.
            result.code = "0000";
            result.info = "ok";
            return result;
        }
    }
}
