package net.evnerix.platform.framework.controller;

/**
 * WrapUpResponseBody 返回内容的形式
 */
public enum WrapUpContentType {
    /** 封装为 ResponseData 的 json */
    JSON,
    /** 不封装，直接返回数据本身 */
    RAW,
    /** 图片（RenderedImage），以 png 格式返回 */
    IMAGE
}
