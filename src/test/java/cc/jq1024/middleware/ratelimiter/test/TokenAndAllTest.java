/*
 * Tests the token loader and ALL. Token requests carry the user only in a signed JWT's userId
 * claim, and the tests expect that claim to be what gets counted.
 */
package cc.jq1024.middleware.ratelimiter.test;

import static org.junit.jupiter.api.Assertions.assertEquals;

import cc.jq1024.middleware.ratelimiter.test.LimitedService.Request;

import com.auth0.jwt.JWT;
import com.auth0.jwt.algorithms.Algorithm;

import org.junit.jupiter.api.Test;

class TokenAndAllTest extends ContextTest {

    static Request token(String userId) {
        // userId is left null so the request's only user value is the token; it is signed with
        // HMAC256 and the shared secret, so verification passes.
        return new Request(null, JWT.create().withClaim("userId", userId).sign(Algorithm.HMAC256(TestApplication.TOKEN_SECRET)));
    }

    @Test
    void theTokensUserIdIsLimited() {
        assertEquals("0000", limitedService.byToken(token("token-1")).code);
        assertEquals("0000", limitedService.byToken(token("token-1")).code);
        assertEquals("rate-limiter-401", limitedService.byToken(token("token-1")).code);
        assertEquals("0000", limitedService.byToken(token("token-2")).code);
    }

    @Test
    void allIsNeverLimited() {
        // ALL allows one permit per minute here, yet all three calls are expected to pass.
        for (int i = 0; i < 3; i++) {
            assertEquals("0000", limitedService.all(user("all-1")).code);
        }
    }
}
