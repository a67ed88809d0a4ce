/*
 * Keeps the name-to-loader map given at construction, logs its keys once, and hands out that same
 * map. The map is stored by reference rather than copied, so later changes to it show through the
 * getter.
 */
package cc.jq1024.middleware.ratelimiter.domain.service.facotry;

import cc.jq1024.middleware.ratelimiter.domain.service.IPropertyLoader;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultPropertyLoaderFactory {
    private static final Logger logger = LoggerFactory.getLogger(DefaultPropertyLoaderFactory.class);

    private final Map<String, IPropertyLoader> propertyLoaderMap;

    public DefaultPropertyLoaderFactory(Map<String, IPropertyLoader> propertyLoaderMap) {
        this.propertyLoaderMap = propertyLoaderMap;
        logger.info("property loader loaded done. 【{}】", propertyLoaderMap.keySet());

    }

    public Map<String, IPropertyLoader> getPropertyLoaderMap() {
        return propertyLoaderMap;
    }

    /**
     * The values of the first two constants equal their constant names, while ALL carries the
     * lowercase string all.
     */
    public enum PropertyLoaderType{
        PARAMS_TYPE("PARAMS_TYPE"),
        TOKEN_TYPE("TOKEN_TYPE"),
        ALL("all");

        public String getValue() {
            return value;
        }

        private final String value;

        PropertyLoaderType(String value) {
            this.value = value;
        }
    }
}
