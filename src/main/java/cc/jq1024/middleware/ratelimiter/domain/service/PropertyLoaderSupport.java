package cc.jq1024.middleware.ratelimiter.domain.service;

import org.springframework.beans.BeanWrapper;
import org.springframework.beans.PropertyAccessorFactory;

/**
 * Reads a named property from the invoked method's arguments.
 */
public abstract class PropertyLoaderSupport {

    /**
     * The value, as a String, of the property named key on the first argument that has one.
     */
    protected String getPropertyValue(String key, Object[] args) {
        // args must not be null. Null arguments are skipped.
        for (Object arg : args) {
            if (null == arg) continue;
            BeanWrapper beanWrapper = PropertyAccessorFactory.forBeanPropertyAccess(arg);
            // Arguments without a readable property are skipped, so argument order decides which
            // one is read.
            if (!beanWrapper.isReadableProperty(key)) continue;
            Object value = beanWrapper.getPropertyValue(key);
            // A readable but null property gives null, and later arguments are not tried.
            return null == value ? null : String.valueOf(value);
        }
        return null;
    }
}
