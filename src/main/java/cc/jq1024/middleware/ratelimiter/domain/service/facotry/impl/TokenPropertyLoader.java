/*
 * Two-step lookup: reads a value from the call arguments by field name through the inherited
 * getPropertyValue. It then passes that value with the key to the injected token service, and logs
 * and returns the answer.
 */
package cc.jq1024.middleware.ratelimiter.domain.service.facotry.impl;

import cc.jq1024.middleware.ratelimiter.domain.service.IPropertyLoader;
import cc.jq1024.middleware.ratelimiter.domain.service.PropertyLoaderSupport;
import cc.jq1024.middleware.token.service.ITokenService;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TokenPropertyLoader extends PropertyLoaderSupport implements IPropertyLoader {

    private static final Logger log = LoggerFactory.getLogger(TokenPropertyLoader.class);
    @Resource
    private ITokenService tokenService;

    @Override
    public String PropertyLoader(String key, String fieldName, Object[] args) {
        String keyValue = getPropertyValue(fieldName, args);
        String propertyValue = tokenService.propertyValue(keyValue, key);
        log.info("token propertyValue - 【key: {}, value: {}】", key, propertyValue);
        return propertyValue;
    }
}
