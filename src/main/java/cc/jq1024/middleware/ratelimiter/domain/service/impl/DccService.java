/*
 * Writes and removes string values in ZooKeeper through Curator, at paths of the form
 * basePath/class name/key. Each operation comes in two forms: one takes the class name from the
 * caller's stack frame, the other from an explicit Class. Both hand the finished path to a
 * matching ...Plus method that makes the single Curator call. Values go in as UTF-8 bytes, and the
 * base path comes from the shared RateLimiterProperties, so every built path sits under it.
 */
package cc.jq1024.middleware.ratelimiter.domain.service.impl;

import cc.jq1024.middleware.ratelimiter.config.RateLimiterProperties;
import cc.jq1024.middleware.ratelimiter.domain.service.IDccService;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;

import org.apache.curator.framework.CuratorFramework;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DccService implements IDccService {
    private static final Logger log = LoggerFactory.getLogger(DccService.class);
    /**
     * Curator client used for every call; Curator rejects operations until the client has been
     * started.
     */
    private final CuratorFramework zookeeperClient;
    private final RateLimiterProperties properties;

    public DccService(CuratorFramework zookeeperClient, RateLimiterProperties properties) {
        this.zookeeperClient = zookeeperClient;
        this.properties = properties;
    }

    /**
     * Builds the relative part of a path: for class com.a.Foo and key limit it gives
     * /com.a.Foo/limit, which callers prefix with the base path.
     */
    private String concatKey(String key, Class<?> tClass) {
        return "/".concat(tClass.getName()).concat("/").concat(key);
    }

    /**
     * 获取调用方类名
     */
    private String getCallerClass() {
        // 注意索引 0 1 2 的解释
        // 0 是 Thread.currentThread().getStackTrace()
        // 1 是 getCallerClass
        // 2 是 上级方法
        StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
        // With no caller frame, an empty string comes back instead of a class name.
        if (stackTrace.length > 2) {
            StackTraceElement caller = stackTrace[2];
            return caller.getClassName();
        }

        log.warn("can't find CallerClass");
        return "";
    }

    @Override
    public void set(String key, String value) throws Exception {
        // Frame 2 here is whoever called set, so caller com.a.Foo with base path /rate and key
        // limit gives /rate/com.a.Foo/limit. Calling getCallerClass from here instead would yield
        // DccService, because that helper's frame 2 would be this method.
        StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
        // With fewer than three frames the key is used unchanged as the full path.
        if (stackTrace.length > 2) {
            StackTraceElement caller = stackTrace[2];
            key = properties.getBasePath().concat("/").concat(caller.getClassName()).concat("/").concat(key);
        }
        setPlus(key, value);
    }

    @Override
    public void set(String key, String value, Class<?> tClass) throws Exception {
        String keyPath = properties.getBasePath().concat(concatKey(key, tClass));
        this.setPlus(keyPath, value);
        log.info("set dcc 【key:{} -》 value:{}】 success! path is {}", key, value, keyPath);
    }

    public void setPlus(String keyPath, String value) throws Exception {
        log.info("set keyPath: {}", keyPath);
        // Creates the node holding the value, with missing parents, so a first write under a new class
        // needs no setup; where the node exists, writes the value. Values are stored as UTF-8 bytes;
        // readers must decode the same way.
        this.zookeeperClient.create().orSetData().creatingParentsIfNeeded().forPath(keyPath, value.getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public void setIfPresent(String key, String value) throws Exception {
        // Same caller-frame path building as set; if the call goes through a wrapper method in
        // another class, that wrapper's class ends up in the path.
        StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
        if (stackTrace.length > 2) {
            StackTraceElement caller = stackTrace[2];
            key = properties.getBasePath().concat("/").concat(caller.getClassName()).concat("/").concat(key);
        }
        setIfPresentPlus(key, value);
    }

    @Override
    public void setIfPresent(String key, String value, Class<?> tClass) throws Exception {
        String keyPath = properties.getBasePath().concat(concatKey(key, tClass));
        this.setIfPresentPlus(keyPath, value);
        log.info("setIfPresent dcc 【key:{} -》 value:{}】 success! path is {}", key, value, keyPath);
    }

    private void setIfPresentPlus(String keyPath, String value) throws Exception {
        log.info("setIfPresent keyPath: {}", keyPath);
        // checkExists gives null for a missing node; the write is then skipped with only a warning
        // and no exception, whereas setPlus would create the node.
        if (null == this.zookeeperClient.checkExists().forPath(keyPath)) {
            log.warn("path: {} not exists, failed to set.", keyPath);
            return;
        }
        // setData without a version overwrites whatever value the node holds.
        this.zookeeperClient.setData().forPath(keyPath, value.getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public void deleteDataByKey(String key) throws Exception {
        StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
        if (stackTrace.length > 2) {
            StackTraceElement caller = stackTrace[2];
            key = properties.getBasePath().concat("/").concat(caller.getClassName()).concat("/").concat(key);
        }
        deleteDataByKeyPlus(key);
    }


    @Override
    public void deleteDataByKey(String key, Class<?> tClass) throws Exception {
        String keyPath = properties.getBasePath().concat(concatKey(key, tClass));
        deleteDataByKeyPlus(keyPath);
        log.info("deleteDataByKey keyPath: {}", keyPath);
    }

    public void deleteDataByKeyPlus(String keyPath) throws Exception {
        // Removes the node and its whole subtree; a node that does not exist makes Curator throw
        // rather than succeed quietly.
        zookeeperClient.delete().deletingChildrenIfNeeded()
                .forPath(keyPath);
        log.info("delete zk path:{} success.", keyPath);
    }

    @Override
    public void guaranteedDeleteData(String key) throws Exception {
        StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
        if (stackTrace.length > 2) {
            StackTraceElement caller = stackTrace[2];
            key = properties.getBasePath().concat("/").concat(caller.getClassName()).concat("/").concat(key);
        }
        guaranteedDeleteDataPlus(key);

    }

    @Override
    public void guaranteedDeleteData(String key, Class<?> tClass) throws Exception {
        String keyPath = properties.getBasePath().concat(concatKey(key, tClass));
        guaranteedDeleteDataPlus(keyPath);
        log.info("safety delete zk path:{} success.", keyPath);
    }

    public void guaranteedDeleteDataPlus(String keyPath) throws Exception {
        log.info("guaranteedDeleteData keyPath: {}", keyPath);
        // guaranteed makes Curator keep retrying the delete in the background if it fails on a
        // connection problem. Unlike deleteDataByKeyPlus, children are not removed, so a node that
        // has children fails to delete.
        this.zookeeperClient.delete()
                .guaranteed()
                .forPath(keyPath);
    }

    @Override
    public List<String> watchedGetChildren() throws Exception {
        String keyPath = properties.getBasePath();
        log.info("watchedGetChildren keyPath: {}", keyPath);
        // watched sets a one-time ZooKeeper watch on the base path, delivered through the client's
        // registered listeners when its children change; call again after each event to keep
        // watching.
        List<String> list = this.zookeeperClient.getChildren()
                .watched()
                .forPath(keyPath);
        // Children come back as bare names such as com.a.Foo, not full paths; an empty result
        // becomes the shared immutable empty list.
        if (null != list && !list.isEmpty()) {
            return list;
        }
        return Collections.emptyList();
    }

    @Override
    public void setAsync(String key, String data) throws Exception {
        StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
        if (stackTrace.length > 2) {
            StackTraceElement caller = stackTrace[2];
            key = properties.getBasePath().concat("/").concat(caller.getClassName()).concat("/").concat(key);
        }
        this.setAsyncPlus(key, data);
    }

    @Override
    public void setAsync(String key, String data, Class<?> tClass) throws Exception {
        String keyPath = properties.getBasePath().concat(concatKey(key, tClass));
        setAsyncPlus(keyPath, data);
    }

    public void setAsyncPlus(String keyPath, String data) throws Exception {
        log.info("setAsync keyPath: {}", keyPath);
        // inBackground returns at once, and Curator reports the outcome to its listeners instead
        // of throwing here. Unlike setPlus, the node must already exist, so a missing node
        // surfaces only as a failed background result.
        this.zookeeperClient.setData().inBackground()
                .forPath(keyPath, data.getBytes(StandardCharsets.UTF_8));
    }
}
