// Stand-in for the maker's Redisson library: IRedissonService over a RedissonClient on a real Redis.
package cc.jq1024.middleware.redisson;

import java.util.concurrent.TimeUnit;

import org.redisson.api.RedissonClient;
import org.redisson.codec.JsonJacksonCodec;

/**
 * Values are kept as JSON text, so a number set here is a plain Redis integer that incr counts on
 * (keeping the key's expiry) and getValue reads back as an Integer.
 */
public class RedissonService implements IRedissonService {

    private final RedissonClient redissonClient;

    public RedissonService(RedissonClient redissonClient) {
        this.redissonClient = redissonClient;
    }

    @Override
    public boolean isExists(String key) {
        return redissonClient.getBucket(key).isExists();
    }

    @Override
    public <T> T getValue(String key) {
        return redissonClient.<T>getBucket(key, JsonJacksonCodec.INSTANCE).get();
    }

    @Override
    public <T> void setValue(String key, T value, long expired, TimeUnit timeUnit) {
        redissonClient.<T>getBucket(key, JsonJacksonCodec.INSTANCE).set(value, expired, timeUnit);
    }

    @Override
    public long incr(String key) {
        return redissonClient.getAtomicLong(key).incrementAndGet();
    }
}
