// Stand-in for the maker's Redisson library, which is not to be had: only the members the starter calls.
package cc.jq1024.middleware.redisson;

import java.util.concurrent.TimeUnit;

public interface IRedissonService {

    boolean isExists(String key);

    <T> T getValue(String key);

    <T> void setValue(String key, T value, long expired, TimeUnit timeUnit);

    long incr(String key);
}
