/*
 * Two states, close and open, each paired with the lowercase string that getValue returns.
 */
package cc.jq1024.middleware.ratelimiter.domain.model.valobj;

public enum RateLimiterDccType {
    CLOSE("close"),
    OPEN("open"),
    ;
    private final String value;

    RateLimiterDccType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

}
