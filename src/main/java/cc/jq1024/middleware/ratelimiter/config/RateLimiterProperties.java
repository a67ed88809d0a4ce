/*
 * Binds the settings under jq1024.cc.rate.limiter: the ZooKeeper connection and retry values used
 * to build the Curator client, the base node path for DCC fields, and the prefix for rate-limit
 * cache keys. Setters reject invalid values with IllegalArgumentException, so a bad bound value
 * fails startup. Properties never bound keep their numeric defaults, or stay null for the strings.
 */
package cc.jq1024.middleware.ratelimiter.config;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * 动态配置属性
 */
@ConfigurationProperties(prefix = "jq1024.cc.rate.limiter")
public class RateLimiterProperties {

    /**
     * zookeeper 连接地址
     */
    private String connectString;

    /**
     * 重试间隔的基础休眠时间 默认1000ms
     */
    private int baseSleepTimeMs = 1000;

    /**
     * 重试几次 默认3
     */
    private int maxRetries = 3;

    /**
     * session超时时间 默认18000ms
     */
    private int sessionTimeoutMs = 18000;

    /**
     * 连接超时时间 默认30000ms 默认30秒
     */
    private int connectionTimeoutMs = 30000;

    /**
     * zookeeper 监听节点根路径，用于限流配置注册zk操作
     */
    private String basePath;

    /**
     * 限流配置前缀
     */
    private String basePrefix;

    public String getConnectString() {
        return connectString;
    }

    public void setConnectString(String connectString) {
        // Checked only when a value is bound; if the property is absent this setter never runs and
        // the field stays null.
        if (null == connectString || connectString.isEmpty()) {
            throw new IllegalArgumentException("RateLimiter connectString is empty.");
        }
        this.connectString = connectString;
    }

    public int getMaxRetries() {
        return maxRetries;
    }

    public void setMaxRetries(int maxRetries) {
        // Zero is accepted and means the backoff policy retries no times.
        if (maxRetries < 0) {
            throw new IllegalArgumentException("RateLimiter maxRetries can't less than zero.");
        }
        this.maxRetries = maxRetries;
    }

    public int getBaseSleepTimeMs() {
        return baseSleepTimeMs;
    }

    public void setBaseSleepTimeMs(int baseSleepTimeMs) {
        if (baseSleepTimeMs < 0) {
            throw new IllegalArgumentException("RateLimiter baseSleepTimeMs can't less than zero.");
        }
        this.baseSleepTimeMs = baseSleepTimeMs;
    }

    public int getSessionTimeoutMs() {
        return sessionTimeoutMs;
    }

    public void setSessionTimeoutMs(int sessionTimeoutMs) {
        if (sessionTimeoutMs < 0) {
            throw new IllegalArgumentException("RateLimiter sessionTimeoutMs can't less than zero.");
        }
        this.sessionTimeoutMs = sessionTimeoutMs;
    }

    public int getConnectionTimeoutMs() {
        return connectionTimeoutMs;
    }

    public void setConnectionTimeoutMs(int connectionTimeoutMs) {
        if (connectionTimeoutMs < 0) {
            throw new IllegalArgumentException("RateLimiter connectionTimeoutMs can't less than zero.");
        }
        this.connectionTimeoutMs = connectionTimeoutMs;
    }

    public String getBasePath() {
        return basePath;
    }

    public void setBasePath(String basePath) {
        // Root of every DCC field node and of the cache that listens for node changes.
        if (null == basePath || basePath.isEmpty()) {
            throw new IllegalArgumentException("RateLimiter basePath is empty.");
        }
        this.basePath = basePath;
    }

    public String getBasePrefix() {
        return basePrefix;
    }

    public void setBasePrefix(String basePrefix) {
        // Prepended to every blacklist and counter key in RateLimiterAop; if it is never bound,
        // string concatenation there inserts the text null.
        if (null == basePrefix || basePrefix.isEmpty()) {
            throw new IllegalArgumentException("RateLimiter basePrefix is empty.");
        }
        this.basePrefix = basePrefix;
    }
}
