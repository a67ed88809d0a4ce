/*
 * Loader that ignores the field name and resolves the value by passing the key and arguments to
 * the inherited getPropertyValue.
 */
package cc.jq1024.middleware.ratelimiter.domain.service.facotry.impl;

import cc.jq1024.middleware.ratelimiter.domain.service.IPropertyLoader;
import cc.jq1024.middleware.ratelimiter.domain.service.PropertyLoaderSupport;

public class ParamPropertyLoader extends PropertyLoaderSupport implements IPropertyLoader {
    @Override
    public String PropertyLoader(String key, String fieldName, Object[] args) {
        return getPropertyValue(key, args);
    }
}
