/*
 * The subclasses share this configuration, so Spring's test context cache builds one context and
 * reuses it for all of them. The static block starts ZooKeeper before the property source reads
 * its connect string.
 */
package cc.jq1024.middleware.ratelimiter.test;

import cc.jq1024.middleware.ratelimiter.test.LimitedService.Request;

import org.apache.curator.test.TestingServer;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

/**
 * One auto-configured context for all tests: ZooKeeper from curator-test, Redis at 127.0.0.1:6379
 * under a base-prefix of this run's own, since Redis keeps counts and blacklists between runs.
 */
@SpringBootTest(classes = TestApplication.class)
abstract class ContextTest {

    static final String BASE_PATH = "/rate-limiter";
    /**
     * The current milliseconds make every run's keys new, for example rate-limiter-test-<millis>:,
     * so counts from an earlier run do not refuse calls in this one.
     */
    static final String BASE_PREFIX = "rate-limiter-test-" + System.currentTimeMillis() + ":";
    static final TestingServer ZOOKEEPER;

    static {
        try {
            ZOOKEEPER = new TestingServer();
        } catch (Exception e) {
            // A static initializer cannot throw a checked exception, so the start failure is
            // wrapped.
            throw new IllegalStateException(e);
        }
    }

    @Autowired
    LimitedService limitedService;

    @DynamicPropertySource
    static void rateLimiterProperties(DynamicPropertyRegistry registry) {
        registry.add("jq1024.cc.rate.limiter.connect-string", ZOOKEEPER::getConnectString);
        registry.add("jq1024.cc.rate.limiter.base-path", () -> BASE_PATH);
        registry.add("jq1024.cc.rate.limiter.base-prefix", () -> BASE_PREFIX);
    }

    static Request user(String userId) {
        // Only userId is set, so the default parameter loader has a value and a token loader would
        // not.
        return new Request(userId, null);
    }
}
