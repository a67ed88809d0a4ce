/*
 * Contract for resolving a string value from a key, a field name and call arguments.
 */
package cc.jq1024.middleware.ratelimiter.domain.service;

public interface IPropertyLoader {
    String PropertyLoader(String key, String fieldName, Object[] args);
}
