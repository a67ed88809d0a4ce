/*
 * Tests the default parameter loader: counting per userId, the refusal answer, an empty
 * returnJson, and illegal annotation values. Each test uses user ids of its own, so tests that
 * share the context and the Redis prefix do not use up each other's permits.
 */
package cc.jq1024.middleware.ratelimiter.test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class ParamLimiterTest extends ContextTest {

    @Test
    void permitsPerMinutePassThenTheUserIdIsRefusedAndBlacklisted() {
        assertEquals("0000", limitedService.byParam(user("param-1")).code);
        assertEquals("0000", limitedService.byParam(user("param-1")).code);
        LimitedService.Result refused = limitedService.byParam(user("param-1"));
        assertEquals("rate-limiter-401", refused.code);
        assertEquals("接口限流，请稍后再试。", refused.info);
        // The fourth call is still refused, so the refusal lasts past the call that went over the
        // limit.
        assertEquals("rate-limiter-401", limitedService.byParam(user("param-1")).code);
        // A different userId has a count of its own, so it passes.
        assertEquals("0000", limitedService.byParam(user("param-2")).code);
    }

    @Test
    void emptyReturnJsonGivesANewInstance() {
        assertEquals("0000", limitedService.emptyReturnJson(user("param-empty")).code);
        // The second call goes over the single permit, and an empty returnJson yields a new Result
        // with a null code.
        assertNull(limitedService.emptyReturnJson(user("param-empty")).code);
    }

    @Test
    void noPermitsOrNoParamKeyIsRefusedAsIllegal() {
        assertThrows(IllegalArgumentException.class, () -> limitedService.noPermits(user("param-3")));
        assertThrows(IllegalArgumentException.class, () -> limitedService.noParamKey(user("param-3")));
    }
}
