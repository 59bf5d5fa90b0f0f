/*
 * Spring MVC controller mapped under /pm/task that holds an injected DevelopTaskManager but
 * declares no handler methods of its own, so it defines no task endpoints here.
 */
package net.evnerix.platform.pm.controller;

import io.swagger.v3.oas.annotations.tags.Tag;

import net.evnerix.platform.framework.controller.BaseController;
import net.evnerix.platform.pm.service.DevelopTaskManager;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;

@Tag(name = "项目文档", description = "项目帮助文档、操作手册 和 开发指南")
@Controller
@RequestMapping("/pm/task")
public class DevelopTaskController extends BaseController {

    @Autowired
    private DevelopTaskManager developTaskManager;

}
