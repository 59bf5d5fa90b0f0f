package net.evnerix.platform.dde.engine;

import java.util.List;

import org.apache.commons.lang3.tuple.Pair;

/**
 * Ids from mapUrlToApiId are content ids; getPublishedApiId can turn one, with scope and version,
 * into a published id.
 */
public interface RouteMetadata {
    /**
     * 重建原子内容id与其他id的映射关系树（映射主要是用于HTTP请求的路由）
     *
     * @param resourcePath 资源文件路径
     */
    public void rebuildMetadataTree(String resourcePath);

    /**
     * 根据原子内容id、命名空间、版本等信息，获取对应的发布id
     *
     * @param optContentId   原子内容id
     * @param currentScoping 命名空间示意
     * @param version 版本，另外为最新版时可以使用版本指示符：latest
     * @return 原子内容发布id
     */
    public String getPublishedApiId(String optContentId, String currentScoping, String version);

    /**
     * 根据HTTP请求的URL+Method获取最匹配的原子内容ID
     *
     * @param httpUrl
     * @param method
     * @return pair of (pathPattern, 高优先级的ID列表)
     */
    public Pair<String /* pathPattern */, List<String> /* ids */>
    mapUrlToApiId(String httpUrl, String method);
}
