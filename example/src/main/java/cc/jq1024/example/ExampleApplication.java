/*
 * Starts the example web application and supplies the two beans the rate limiter needs: an
 * IRedissonService over a single-server Redisson client, and an ITokenService that checks tokens
 * with a shared secret. Both values come from properties, so the same code runs against any Redis
 * address and secret.
 */
package cc.jq1024.example;

import cc.jq1024.middleware.redisson.IRedissonService;
import cc.jq1024.middleware.redisson.RedissonService;
import cc.jq1024.middleware.token.service.ITokenService;
import cc.jq1024.middleware.token.service.TokenService;

import org.redisson.Redisson;
import org.redisson.api.RedissonClient;
import org.redisson.config.Config;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Bean;

/**
 * The host's part: it hands the starter the two services it needs, here the stand-ins from stubs/.
 */
@SpringBootApplication
public class ExampleApplication {

    public static void main(String[] args) {
        SpringApplication.run(ExampleApplication.class, args);
    }

    @Bean
    public RedissonClient redissonClient(@Value("${redisson.address}") String address) {
        Config config = new Config();
        // The address is read from redisson.address, and this @Value has no default, so startup
        // fails if the property is missing.
        config.useSingleServer().setAddress(address);
        return Redisson.create(config);
    }

    @Bean
    public IRedissonService redissonService(RedissonClient redissonClient) {
        // Spring passes in the redissonClient bean declared above; the limiter depends on this
        // wrapper, not on the client itself.
        return new RedissonService(redissonClient);
    }

    @Bean
    public ITokenService tokenService(@Value("${token.secret}") String secret) {
        return new TokenService(secret);
    }
}
