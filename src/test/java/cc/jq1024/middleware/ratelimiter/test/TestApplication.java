/*
 * Host application for every test context: it declares the Redisson client, its IRedissonService
 * wrapper and the ITokenService, just as a user's application must before the limiter can start.
 */
package cc.jq1024.middleware.ratelimiter.test;

import cc.jq1024.middleware.redisson.IRedissonService;
import cc.jq1024.middleware.redisson.RedissonService;
import cc.jq1024.middleware.token.service.ITokenService;
import cc.jq1024.middleware.token.service.TokenService;

import org.redisson.Redisson;
import org.redisson.api.RedissonClient;
import org.redisson.config.Config;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Bean;

/**
 * The host application of the tests: it hands in the two stand-ins, as a user's application does.
 */
@SpringBootApplication
public class TestApplication {

    /**
     * TokenAndAllTest signs its tokens with this same secret, so TokenService's verification
     * accepts them.
     */
    static final String TOKEN_SECRET = "test-secret";

    @Bean
    public RedissonClient redissonClient() {
        Config config = new Config();
        // The address is fixed, so the tests need a Redis server running locally on port 6379.
        config.useSingleServer().setAddress("redis://127.0.0.1:6379");
        return Redisson.create(config);
    }

    @Bean
    public IRedissonService redissonService(RedissonClient redissonClient) {
        return new RedissonService(redissonClient);
    }

    @Bean
    public ITokenService tokenService() {
        return new TokenService(TOKEN_SECRET);
    }
}
