package cc.jq1024.middleware.ratelimiter.domain.model.valobj;

/**
 * Redis key parts of the limiter; each stands between the base-prefix and the limited property's value.
 */
public enum RateLimiterRedisKey {
    /**
     * With base-prefix "app:" and value "u1", this gives the key "app:black_list_u1".
     */
    BLACK_LIST("black_list_"),
    PER_SECONDS("per_seconds_"),
    ;
    private final String key;

    RateLimiterRedisKey(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

}
