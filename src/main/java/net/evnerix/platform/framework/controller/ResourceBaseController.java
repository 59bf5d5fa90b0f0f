package net.evnerix.platform.framework.controller;

/**
 * 资源（页面、接口）类 Controller 的基类
 */
public abstract class ResourceBaseController extends BaseController {
}
