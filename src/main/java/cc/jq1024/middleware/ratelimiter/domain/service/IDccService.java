package cc.jq1024.middleware.ratelimiter.domain.service;

import java.util.List;

/**
 * Dynamic config store. One-argument-key methods build the path from the class that calls the
 * service, so the same key called from two classes names two different nodes; the Class overloads
 * pin the path to the given class instead.
 */
public interface IDccService {

    /**
     * 设置 基于调用方getClassName的路径 ‘basePath/调用方类名/configKey’
     *
     * @param configKey 特定的key
     * @param data      数据信息
     * @throws Exception e
     */
    void set(String configKey, String data) throws Exception;

    /**
     * 设置 基于className 的路径 ‘basePath/className/configKey’
     *
     * @param configKey 特定的key
     * @param data      数据信息
     * @param tClass    基于特定的类
     * @throws Exception e
     */
    void set(String configKey, String data, Class<?> tClass) throws Exception;

    /**
     * 特定key设置，节点不存在时不设置
     *
     * @param configKey 特定的key
     * @param data      数据信息
     * @throws Exception e
     */
    void setIfPresent(String configKey, String data) throws Exception;

    /**
     * 基于className设置，节点不存在时不设置
     *
     * @param configKey 特定的key
     * @param data      数据信息
     * @param tClass    基于特定的类
     * @throws Exception e
     */
    void setIfPresent(String configKey, String data, Class<?> tClass) throws Exception;

    /**
     * 删除 basePath/调用方类名/configKey 节点（含子节点）
     *
     * @param configKey key
     * @throws Exception e
     */
    void deleteDataByKey(String configKey) throws Exception;

    /**
     * 基于className删除  删除 basePath/className/configKey 节点（含子节点）
     *
     * @param configKey key
     * @param clazz     class
     * @throws Exception e
     */
    void deleteDataByKey(String configKey, Class<?> clazz) throws Exception;

    /**
     * 保证删除节点
     *
     * @param configKey key
     * @throws Exception e
     */
    void guaranteedDeleteData(String configKey) throws Exception;

    /**
     * 保证删除节点
     *
     * @param configKey key
     * @param clazz     class
     * @throws Exception e
     */
    void guaranteedDeleteData(String configKey, Class<?> clazz) throws Exception;

    /**
     * 注册并监听指定path
     *
     * @return basePath 下的子节点
     * @throws Exception e
     */
    List<String> watchedGetChildren() throws Exception;

    /**
     * 异步设置
     *
     * @param configKey key
     * @param data      数据
     * @throws Exception e
     */
    void setAsync(String configKey, String data) throws Exception;

    /**
     * 基于className异步设置
     *
     * @param configKey key
     * @param data      数据
     * @param clazz     class
     * @throws Exception e
     */
    void setAsync(String configKey, String data, Class<?> clazz) throws Exception;
}
