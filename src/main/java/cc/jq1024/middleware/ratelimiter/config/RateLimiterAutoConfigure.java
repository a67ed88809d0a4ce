/*
 * Wires the rate limiter into Spring and keeps DCCValue fields in step with ZooKeeper nodes. The
 * constructor starts a Curator client and makes sure the base path exists; the bean methods expose
 * that client, the property loaders keyed by bean name, the loader factory and the DCC service. As
 * a BeanPostProcessor it scans each initialized bean for DCCValue fields, creates or reads a node
 * at basePath/className/fieldName, writes the value into the field and records the path in
 * objectBeanGroup. The cache listener started in init uses that map to push later node changes
 * into the same fields.
 */
package cc.jq1024.middleware.ratelimiter.config;

import cc.jq1024.middleware.ratelimiter.annotations.DCCValue;
import cc.jq1024.middleware.ratelimiter.domain.model.valobj.RateLimiterDccType;
import cc.jq1024.middleware.ratelimiter.domain.service.IDccService;
import cc.jq1024.middleware.ratelimiter.domain.service.IPropertyLoader;
import cc.jq1024.middleware.ratelimiter.domain.service.facotry.DefaultPropertyLoaderFactory;
import cc.jq1024.middleware.ratelimiter.domain.service.facotry.impl.ParamPropertyLoader;
import cc.jq1024.middleware.ratelimiter.domain.service.facotry.impl.TokenPropertyLoader;
import cc.jq1024.middleware.ratelimiter.domain.service.impl.DccService;

import com.alibaba.fastjson2.JSON;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.PostConstruct;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.CuratorFrameworkFactory;
import org.apache.curator.framework.recipes.cache.CuratorCache;
import org.apache.curator.retry.ExponentialBackoffRetry;
import org.apache.zookeeper.data.Stat;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.aop.framework.AopProxyUtils;
import org.springframework.aop.support.AopUtils;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.lang.Nullable;

/**
 * 动态配置中心自动装配
 */
@Configuration
@ConditionalOnClass(RateLimiterProperties.class)
@EnableConfigurationProperties(RateLimiterProperties.class)
public class RateLimiterAutoConfigure implements BeanPostProcessor {

    private static final Logger log = LoggerFactory.getLogger(RateLimiterAutoConfigure.class);

    /**
     * Maps a full node path to the unproxied object owning the field; written during bean post
     * processing and read from the cache listener's thread.
     */
    private final Map<String, Object> objectBeanGroup = new ConcurrentHashMap<>();
    private final RateLimiterProperties properties;
    private final CuratorFramework zookeeperClient;


    /**
     * 通过初始化 cache 监听，对指定节点信息的变更进行监听处理
     */
    @PostConstruct
    public void init() {
        // The cache covers the base node and the nodes below it, so events arrive for every field
        // node created under basePath.
        CuratorCache curatorCache = CuratorCache.build(zookeeperClient, properties.getBasePath());
        curatorCache.start();

        curatorCache.listenable().addListener((type, oldData, newData) -> {
            switch (type) {
                case NODE_CHANGED:
                    log.info("--------------------------监听节点值改变-开始--------------------------");

                    String dccNewValuePath = newData.getPath();
                    // Only paths registered by postProcessAfterInitialization have an object;
                    // events for any other node under basePath are logged and ignored.
                    Object newObjectBean = objectBeanGroup.get(dccNewValuePath);
                    if (null == newObjectBean) {
                        log.warn("NODE_CHANGED: newObjectBean is null, return");
                        return;
                    }

                    try {
                        Class<?> objectBeanClass = newObjectBean.getClass();
                        // The map normally holds unwrapped targets, but a proxy would still have
                        // its field looked up on the target class.
                        if (AopUtils.isAopProxy(newObjectBean)) objectBeanClass = AopUtils.getTargetClass(newObjectBean);

                        // The field name is the last path segment, e.g.
                        // basePath/cc.jq1024.middleware.ratelimiter.aop.RateLimiterAop/rateLimiterSwitch
                        // gives rateLimiterSwitch; getDeclaredField sees only fields declared on
                        // that exact class.
                        String fieldName = dccNewValuePath.substring(dccNewValuePath.lastIndexOf("/") + 1);
                        Field declaredField = objectBeanClass.getDeclaredField(fieldName);
                        declaredField.setAccessible(true);
                        // The node bytes are decoded with the platform default charset.
                        declaredField.set(newObjectBean, new String(newData.getData()));
                        declaredField.setAccessible(false);
                        String className = newObjectBean.getClass().getSimpleName();
                        log.info("update {} filed {} 【oldData:{} -> newData:{}】 success!", className, fieldName, new String(oldData.getData()), new String(newData.getData()));
                    } catch (Exception e) {
                        throw new RuntimeException(e);
                    }

                    log.info("--------------------------监听节点值改变-结束--------------------------");
                    break;
                // A created event for a path not yet in the map is skipped, so such a field gets
                // its value from post processing or from a later change event.
                case NODE_CREATED:
                    log.info("--------------------------监听节点值创建-开始--------------------------");

                    String valuePath = newData.getPath();
                    Object oldObjectBean = objectBeanGroup.get(valuePath);
                    log.info("path: {} oldObjectBean: {}", valuePath, oldObjectBean);
                    if (null == oldObjectBean) {
                        log.warn("NODE_CREATED: oldObjectBean is null, return");
                        return;
                    }

                    try {
                        Class<?> objectBeanClass = oldObjectBean.getClass();
                        if (AopUtils.isAopProxy(oldObjectBean)) objectBeanClass = AopUtils.getTargetClass(oldObjectBean);

                        String fieldName = valuePath.substring(valuePath.lastIndexOf("/") + 1);
                        Field declaredField = objectBeanClass.getDeclaredField(fieldName);
                        String newFieldValue = new String(newData.getData());
                        declaredField.setAccessible(true);
                        declaredField.set(oldObjectBean, newFieldValue);

                        String className = oldObjectBean.getClass().getSimpleName();
                        declaredField.setAccessible(false);
                        log.info("create {} filed {} 【data:{}】 success!", className, fieldName, newFieldValue);
                    } catch (Exception e) {
                        throw new RuntimeException(e);
                    }

                    log.info("--------------------------监听节点值创建-结束--------------------------");
                    break;
                case NODE_DELETED:
                    // On deletion the field keeps whatever value it last received.
                    log.info("暂未实现 NODE_DELETED（节点删除）");
                    break;
            }
        });
    }

    /**
     * Runs before any bean method here, so the client and base path exist before loaders, the DCC
     * service or field scanning need them; connection errors abort context startup.
     */
    public RateLimiterAutoConfigure(RateLimiterProperties properties) throws Exception {
        this.properties = properties;
        // The field is still null at this point, so a new client is built and started.
        this.zookeeperClient = createZooKeeperWithOptions(properties);

        log.info("---------------------------------初始化节点信息开始------------------------------");
        // 创建配置信息节点
        Stat stat = zookeeperClient.checkExists().forPath(this.properties.getBasePath());
        if (null == stat) {
            // Creating parents lets a multi-level basePath work on an empty ZooKeeper.
            this.zookeeperClient.create().creatingParentsIfNeeded().forPath(this.properties.getBasePath());
            log.info("RateLimiter 节点监听 base node 【{}】 not absent, create new done!", this.properties.getBasePath());
        }

        log.info("RateLimiter 节点监听 init done!");
        log.info("---------------------------------初始化节点信息结束------------------------------");
    }

    /**
     * Returns the client already created in the constructor; the properties argument is used only
     * for logging.
     */
    @Bean("zookeeperClient")
    public CuratorFramework createWithOptions(RateLimiterProperties properties) {
        log.info("middleware RateLimiter component【zookeeper】 initialized completed. hosts:{} ", properties.getConnectString());
        return zookeeperClient;
    }

    /**
     * Returns the existing client when one is set; otherwise builds one with exponential backoff,
     * e.g. the defaults give a 1000 ms base sleep and 3 retries.
     */
    public synchronized CuratorFramework createZooKeeperWithOptions(RateLimiterProperties properties) {
        if (null == zookeeperClient) {
            log.info("createZooKeeperWithOptions-DCCAutoConfigProperties: {}", JSON.toJSONString(properties));
            ExponentialBackoffRetry backoffRetry = new ExponentialBackoffRetry(properties.getBaseSleepTimeMs(), properties.getMaxRetries());
            CuratorFramework client = CuratorFrameworkFactory.builder()
                    .connectString(properties.getConnectString())
                    .retryPolicy(backoffRetry)
                    .sessionTimeoutMs(properties.getSessionTimeoutMs())
                    .connectionTimeoutMs(properties.getConnectionTimeoutMs()).build();
            client.start();
            return client;
        } else {
            return zookeeperClient;
        }
    }

    /**
     * 限流属性获取器-请求参数中获取
     *
     * @return IPropertyLoader Bean
     */
    @Bean("PARAMS_TYPE")
    @ConditionalOnMissingBean(ParamPropertyLoader.class)
    public IPropertyLoader paramPropertyLoader() {
        // Spring keys injected IPropertyLoader maps by bean name, so the names PARAMS_TYPE,
        // TOKEN_TYPE and all are the lookup keys RateLimiterAop uses.
        return new ParamPropertyLoader();
    }

    /**
     * 限流属性获取器-请求token中获取
     *
     * @return IPropertyLoader Bean
     */
    @Bean("TOKEN_TYPE")
    @ConditionalOnMissingBean(TokenPropertyLoader.class)
    public IPropertyLoader tokenPropertyLoader() {
        return new TokenPropertyLoader();
    }

    /**
     * 限流属性获取器-全部放行（解析为 all）
     *
     * @return IPropertyLoader Bean
     */
    @Bean("all")
    public IPropertyLoader allPropertyLoader() {
        // Always answers ALL's value, which RateLimiterAop treats as a pass without limiting.
        return (key, fieldName, args) -> DefaultPropertyLoaderFactory.PropertyLoaderType.ALL.getValue();
    }

    /**
     * 限流属性获取-Bean工厂类（加载器）
     *
     * @param propertyLoaderMap : Map<String, IPropertyLoader> 所有限流属性获取器
     * @return DefaultPropertyLoaderFactory
     */
    @Bean("propertyLoaderFactory")
    @ConditionalOnMissingBean
    public DefaultPropertyLoaderFactory propertyLoaderFactory(Map<String, IPropertyLoader> propertyLoaderMap) {
        // The map holds every IPropertyLoader bean in the context, including any registered
        // outside this class.
        return new DefaultPropertyLoaderFactory(propertyLoaderMap);
    }

    @Bean("dccService")
    public IDccService dCCService(CuratorFramework zookeeperClient, RateLimiterProperties properties) {
        return new DccService(zookeeperClient, properties);
    }


    /**
     * 动态配置节点信息监听（DCC 动态配置）
     *
     * @param bean     类对象实例
     * @param beanName bean 名称
     * @return 实例对象
     * @throws BeansException 异常信息
     */
    @Override
    public @Nullable Object postProcessAfterInitialization(@NotNull Object bean, @NotNull String beanName) throws BeansException {
        // Reflection has to work on the real object, because a proxy class does not declare the
        // target's fields.
        Class<?> targetBeanClass = bean.getClass();
        Object targetObjectBean = bean;
        if (AopUtils.isAopProxy(bean)) {
            targetBeanClass = AopUtils.getTargetClass(bean);
            targetObjectBean = AopProxyUtils.getSingletonTarget(bean);
        }
        Field[] declaredFields = targetBeanClass.getDeclaredFields();

        for (Field field : declaredFields) {
            if (!field.isAnnotationPresent(DCCValue.class)) continue;

            DCCValue dccValue = field.getAnnotation(DCCValue.class);
            String key = field.getName();
            // The default written to a new node is the string value of the annotation's enum
            // constant.
            String defaultValue = dccValue.value().getValue();

            // Example: basePath /rate-limiter and field rateLimiterSwitch on RateLimiterAop give
            // /rate-limiter/cc.jq1024.middleware.ratelimiter.aop.RateLimiterAop/rateLimiterSwitch;
            // the listener takes the field name back from the last segment.
            String keyPath = properties.getBasePath().concat("/")
                    .concat(targetBeanClass.getName()).concat("/").concat(key);

            try {
                // A new node gets the default as UTF-8 bytes and the field gets the same default,
                // so field and node agree from the start.
                if (null == zookeeperClient.checkExists().forPath(keyPath)) {
                    zookeeperClient.create().creatingParentsIfNeeded().forPath(keyPath, defaultValue.getBytes(StandardCharsets.UTF_8));
                    field.setAccessible(true);
                    field.set(targetObjectBean, defaultValue);
                    field.setAccessible(false);
                    log.info("DCC 节点监听 创建节点 beanName:{} fieldName:{} value:{} keyPath:{}", beanName, field.getName(), defaultValue, keyPath);
                } else {
                    // An existing node wins over the annotation default; an empty node sets the
                    // field to CLOSE's value.
                    byte[] data = zookeeperClient.getData().forPath(keyPath);
                    String configValue = RateLimiterDccType.CLOSE.getValue();
                    if (null != data && data.length > 0) {
                        configValue = new String(data);
                    }
                    field.setAccessible(true);
                    field.set(targetObjectBean, configValue);
                    field.setAccessible(false);
                    log.info("DCC 节点监听 设置配置 beanName:{} fieldName:{} configValue:{} keyPath:{}", beanName, field.getName(), configValue, keyPath);
                }
            } catch (Exception e) {
                // Any ZooKeeper or reflection error aborts creation of the bean being processed.
                throw new RuntimeException(e);
            }

            // Keyed by path, so a second bean of the same class replaces the first, and later node
            // events update only the last one registered.
            objectBeanGroup.put(keyPath, targetObjectBean);
        }
        // The original bean, proxy or not, is returned unchanged.
        return bean;
    }

}
