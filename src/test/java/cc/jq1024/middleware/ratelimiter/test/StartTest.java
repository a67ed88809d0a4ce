/*
 * Checks what the limiter's start leaves behind: named beans for the ZooKeeper client, both
 * property loaders, the loader factory, the DCC service and the aspect, plus the base path node in
 * ZooKeeper. It also checks that an empty connect string aborts the start with a clear
 * IllegalArgumentException.
 */
package cc.jq1024.middleware.ratelimiter.test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cc.jq1024.middleware.ratelimiter.aop.RateLimiterAop;
import cc.jq1024.middleware.ratelimiter.domain.service.IDccService;
import cc.jq1024.middleware.ratelimiter.domain.service.IPropertyLoader;
import cc.jq1024.middleware.ratelimiter.domain.service.facotry.DefaultPropertyLoaderFactory;

import org.apache.curator.framework.CuratorFramework;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.WebApplicationType;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ApplicationContext;
import org.springframework.core.NestedExceptionUtils;

class StartTest extends ContextTest {

    @Autowired
    ApplicationContext context;

    @Test
    void startRegistersTheBeansAndCreatesTheBasePath() throws Exception {
        // The client is looked up by its bean name, so the test also pins that name.
        CuratorFramework zookeeperClient = context.getBean("zookeeperClient", CuratorFramework.class);
        // The loaders are registered under the names of the PropertyLoaderType constants,
        // PARAMS_TYPE and TOKEN_TYPE.
        assertNotNull(context.getBean("PARAMS_TYPE", IPropertyLoader.class));
        assertNotNull(context.getBean("TOKEN_TYPE", IPropertyLoader.class));
        assertNotNull(context.getBean("propertyLoaderFactory", DefaultPropertyLoaderFactory.class));
        assertNotNull(context.getBean("dccService", IDccService.class));
        assertNotNull(context.getBean(RateLimiterAop.class));
        // The base path node exists after start; checkExists returns null when a node is missing.
        assertNotNull(zookeeperClient.checkExists().forPath(BASE_PATH));
    }

    @Test
    void emptyConnectStringStopsTheStart() {
        // A separate non-web context is started with an empty connect string, plus its own base
        // path and prefix so that nothing clashes with the shared context.
        Exception e = assertThrows(Exception.class, () -> new SpringApplicationBuilder(TestApplication.class)
                .web(WebApplicationType.NONE)
                .properties("jq1024.cc.rate.limiter.connect-string=", "jq1024.cc.rate.limiter.base-path=/empty",
                        "jq1024.cc.rate.limiter.base-prefix=empty:")
                .run());
        // Spring wraps startup failures in several layers of exceptions; getMostSpecificCause
        // unwraps them to the innermost cause so its type and message can be checked.
        Throwable cause = NestedExceptionUtils.getMostSpecificCause(e);
        assertTrue(cause instanceof IllegalArgumentException, cause.toString());
        assertEquals("RateLimiter connectString is empty.", cause.getMessage());
    }
}
