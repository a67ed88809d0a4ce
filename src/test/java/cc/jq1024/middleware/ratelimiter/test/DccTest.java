/*
 * Tests dynamic configuration over ZooKeeper. Values written through IDccService, or created
 * directly with the Curator client, must reach @DCCValue fields of running beans, including the
 * limiter's own rateLimiterSwitch. The tests also check which node paths the service writes and
 * deletes. Changes arrive asynchronously, so the checks poll with eventually rather than assert
 * once.
 */
package cc.jq1024.middleware.ratelimiter.test;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cc.jq1024.middleware.ratelimiter.aop.RateLimiterAop;
import cc.jq1024.middleware.ratelimiter.domain.service.IDccService;

import java.util.concurrent.Callable;

import org.apache.curator.framework.CuratorFramework;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.WebApplicationType;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ConfigurableApplicationContext;

class DccTest extends ContextTest {

    /**
     * A set call with no class writes under the base path plus the caller's class name, which is
     * this directory.
     */
    static final String OWN_PATH = BASE_PATH + "/" + DccTest.class.getName();

    @Autowired
    IDccService dccService;
    @Autowired
    CuratorFramework zookeeperClient;

    static boolean eventually(Callable<Boolean> condition) throws Exception {
        // Polls every 20 ms for up to 10 s and returns false on timeout, so assertTrue reports the
        // failure; any exception thrown by condition propagates.
        for (long deadline = System.currentTimeMillis() + 10_000; System.currentTimeMillis() < deadline; Thread.sleep(20)) {
            if (condition.call()) return true;
        }
        return false;
    }

    String data(String path) throws Exception {
        // Reading data of a node that does not exist throws, which is why the absence checks below
        // use checkExists.
        return new String(zookeeperClient.getData().forPath(path), UTF_8);
    }

    @Test
    void theSwitchTurnsLimitingOffAndOnWhileTheApplicationRuns() throws Exception {
        limitedService.byParam(user("dcc-1"));
        limitedService.byParam(user("dcc-1"));
        // The first two calls use up the 2 permits, so this third call is refused.
        assertEquals("rate-limiter-401", limitedService.byParam(user("dcc-1")).code);
        try {
            dccService.set("rateLimiterSwitch", "close", RateLimiterAop.class);
            assertTrue(eventually(() -> "0000".equals(limitedService.byParam(user("dcc-1")).code)));
        } finally {
            // The finally block reopens the switch even if the wait fails, because every test
            // class shares the context and a closed switch would leave limiting off for the rest.
            dccService.set("rateLimiterSwitch", "open", RateLimiterAop.class);
        }
        // Once the switch is open again, dcc-1 is expected to be refused again: its earlier state
        // in Redis still counts.
        assertTrue(eventually(() -> "rate-limiter-401".equals(limitedService.byParam(user("dcc-1")).code)));
    }

    @Test
    void aProxiedBeansFieldFollowsItsNode() throws Exception {
        assertEquals("close", limitedService.greeting());
        // The class argument places the node under LimitedService's path, so the field of the
        // proxied bean picks up the change.
        dccService.set("greeting", "hello", LimitedService.class);
        assertTrue(eventually(() -> "hello".equals(limitedService.greeting())));
    }

    @Test
    void aNodeThatHoldsAValueAtStartGivesTheFieldThatValue() throws Exception {
        // The node is created under /preset, a base path of its own, before a second context
        // starts, so the value has to be read at startup rather than arrive as a change.
        zookeeperClient.create().creatingParentsIfNeeded()
                .forPath("/preset/" + RateLimiterAop.class.getName() + "/rateLimiterSwitch", "close".getBytes(UTF_8));
        // This non-web context is separate from the shared one; try-with-resources closes it,
        // together with its clients, before the test ends.
        try (ConfigurableApplicationContext preset = new SpringApplicationBuilder(TestApplication.class)
                .web(WebApplicationType.NONE)
                .properties("jq1024.cc.rate.limiter.connect-string=" + ZOOKEEPER.getConnectString(),
                        "jq1024.cc.rate.limiter.base-path=/preset", "jq1024.cc.rate.limiter.base-prefix=" + BASE_PREFIX)
                .run()) {
            LimitedService service = preset.getBean(LimitedService.class);
            // Three calls get through although only 2 are permitted, which shows the preset close
            // value turned limiting off.
            for (int i = 0; i < 3; i++) {
                assertEquals("0000", service.byParam(user("preset-1")).code);
            }
        }
    }

    @Test
    void dccServiceWritesOnlyWhereItShould() throws Exception {
        dccService.set("own", "1");
        assertEquals("1", data(OWN_PATH + "/own"));
        dccService.set("given", "2", LimitedService.class);
        assertEquals("2", data(BASE_PATH + "/" + LimitedService.class.getName() + "/given"));
        // setIfPresent writes nothing when the node is missing, so no node gets created.
        dccService.setIfPresent("missing", "3");
        assertNull(zookeeperClient.checkExists().forPath(OWN_PATH + "/missing"));
        // setAsync can return before the write lands, so the new value is polled for.
        dccService.setAsync("own", "4");
        assertTrue(eventually(() -> "4".equals(data(OWN_PATH + "/own"))));
        assertTrue(dccService.watchedGetChildren().contains(DccTest.class.getName()));
    }

    @Test
    void dccServiceDeletesNodes() throws Exception {
        dccService.set("parent/child", "1");
        // Deleting parent also removes parent/child, since the checkExists on parent finds
        // nothing.
        dccService.deleteDataByKey("parent");
        assertNull(zookeeperClient.checkExists().forPath(OWN_PATH + "/parent"));
        dccService.set("guaranteed", "2");
        dccService.guaranteedDeleteData("guaranteed");
        assertNull(zookeeperClient.checkExists().forPath(OWN_PATH + "/guaranteed"));
    }
}
