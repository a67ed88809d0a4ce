// Stand-in for the maker's token library, which is not to be had: only the member the starter calls.
package cc.jq1024.middleware.token.service;

public interface ITokenService {

    /**
     * The value of the property key that the token carries.
     */
    String propertyValue(String token, String key);
}
