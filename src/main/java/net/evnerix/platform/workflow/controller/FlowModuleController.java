/*
 * Spring MVC controller that serves HTTP endpoints under /flow/module to list, create, update and
 * delete four kinds of per-module flow definitions: roles, variables, stages and organizes. Every
 * handler first calls FlowOptAuthUtil with the module id, moduleManager, applicationManager and
 * the request, and only then calls FlowModuleManager. Read handlers use assertModule with false.
 * Write handlers use assertAndLogModule with true plus the "workflow" category, an action word and
 * a description. List handlers return the manager's whole list, with the page descriptor's total
 * set to its size.
 */
package net.evnerix.platform.workflow.controller;

import com.centit.support.database.utils.PageDesc;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.servlet.http.HttpServletRequest;

import java.util.List;

import net.evnerix.platform.application.service.ApplicationManager;
import net.evnerix.platform.application.service.ModuleManager;
import net.evnerix.platform.framework.common.PageQueryResult;
import net.evnerix.platform.framework.common.ResponseData;
import net.evnerix.platform.framework.controller.BaseController;
import net.evnerix.platform.framework.controller.WrapUpResponseBody;
import net.evnerix.platform.workflow.po.FlowOrganizeDefine;
import net.evnerix.platform.workflow.po.FlowRoleDefine;
import net.evnerix.platform.workflow.po.FlowStageDefine;
import net.evnerix.platform.workflow.po.FlowVariableDefine;
import net.evnerix.platform.workflow.service.FlowModuleManager;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;

@Tag(name = "流程模块管理", description = "模块阶段、模块变量、模块机构、模块角色")
@Controller
@RequestMapping("/flow/module")
public class FlowModuleController extends BaseController {
  /**
   * Single delegate for all data work: each handler makes exactly one call on it, after its
   * FlowOptAuthUtil call.
   */
  @Autowired
  private FlowModuleManager flowModuleManager;

  /**
   * Used only as an argument to FlowOptAuthUtil, together with applicationManager, in every
   * handler.
   */
  @Autowired
  private ModuleManager moduleManager;
  @Autowired
  private ApplicationManager applicationManager;

  /**
   * Returns every role definition of the module in one result; the list is not sliced here, and
   * the PageDesc bound from query parameters only has its total overwritten.
   */
  @Operation(summary = "获取模块角色定义列表")
  @WrapUpResponseBody
  @GetMapping(value = "/roles/{moduleId}")
  public PageQueryResult<FlowRoleDefine> listFlowRoleDefines(
    @PathVariable String moduleId, PageDesc pageDesc, HttpServletRequest request) {
    // The check runs before the manager call, so whatever it enforces for the module happens ahead
    // of any data access.
    FlowOptAuthUtil.assertModule(moduleManager, applicationManager, moduleId, request, false);

    List<FlowRoleDefine> roles = flowModuleManager.listFlowRoleDefines(moduleId);
    // A null list leaves totalRows as bound from the request, and createResult then receives null.
    // For example, 7 roles give totalRows 7 whatever page size was requested.
    if (roles != null) {
      pageDesc.setTotalRows(roles.size());
    }
    return PageQueryResult.createResult(roles, pageDesc);
  }

  /**
   * Same flow as the plain role list, but it calls the manager's ForMap variant; which extra rows
   * that variant adds is decided in FlowModuleManager, not here.
   */
  @Operation(summary = "获取模块角色定义列表(含通用模块)")
  @WrapUpResponseBody
  @GetMapping(value = "/roles/map/{moduleId}")
  public PageQueryResult<FlowRoleDefine> listFlowRoleDefinesForMap(
    @PathVariable String moduleId, PageDesc pageDesc, HttpServletRequest request) {
    FlowOptAuthUtil.assertModule(moduleManager, applicationManager, moduleId, request, false);
    List<FlowRoleDefine> roles = flowModuleManager.listFlowRoleDefinesForMap(moduleId);
    if (roles != null) {
      pageDesc.setTotalRows(roles.size());
    }
    return PageQueryResult.createResult(roles, pageDesc);
  }

  /**
   * The module checked is the one named inside the posted body, not a path segment, so the check
   * and the save always refer to the same moduleId.
   */
  @Operation(summary = "新增流程角色定义")
  @WrapUpResponseBody
  @PostMapping(value = "/role")
  public ResponseData saveFlowRoleDefine(@RequestBody FlowRoleDefine roleDefine, HttpServletRequest request) {
    // The description is built by string concatenation, so a body without roleCode logs the text
    // "null" after the colon rather than failing here.
    FlowOptAuthUtil.assertAndLogModule(moduleManager, applicationManager, roleDefine.getModuleId(),
      request, true, "workflow", "create",
      "创建流程角色定义：" + roleDefine.getRoleCode());

    flowModuleManager.saveFlowRoleDefine(roleDefine);
    return ResponseData.makeSuccessResponse();
  }

  /**
   * Unlike create, this passes "update" as the logged action; the body again supplies the module
   * to check.
   */
  @Operation(summary = "更新流程角色定义")
  @WrapUpResponseBody
  @PutMapping(value = "/role")
  public ResponseData updateFlowRoleDefine(@RequestBody FlowRoleDefine roleDefine, HttpServletRequest request) {
    FlowOptAuthUtil.assertAndLogModule(moduleManager, applicationManager, roleDefine.getModuleId(),
      request, true, "workflow", "update",
      "修改流程角色定义：" + roleDefine.getRoleCode());
    flowModuleManager.updateFlowRoleDefine(roleDefine);
    return ResponseData.makeSuccessResponse();
  }

  /**
   * The role is addressed by the pair of path segments moduleId and roleCode, and that same
   * moduleId is the one checked and logged.
   */
  @Operation(summary = "删除流程角色定义")
  @WrapUpResponseBody
  @DeleteMapping(value = "/role/{moduleId}/{roleCode}")
  public ResponseData deleteFlowRoleDefine(@PathVariable String moduleId, @PathVariable String roleCode, HttpServletRequest request) {
    FlowOptAuthUtil.assertAndLogModule(moduleManager, applicationManager, moduleId,
      request, true, "workflow", "delete",
      "删除流程角色定义：" + roleCode);
    flowModuleManager.deleteFlowRoleDefine(moduleId, roleCode);
    return ResponseData.makeSuccessResponse();
  }

  /**
   * Variable definitions are listed as one full result, with the same null guard on the total as
   * the role list.
   */
  @Operation(summary = "获取模块变量定义列表")
  @WrapUpResponseBody
  @GetMapping(value = "/variables/{moduleId}")
  public PageQueryResult<FlowVariableDefine> listFlowVariableDefines(
    @PathVariable String moduleId, PageDesc pageDesc, HttpServletRequest request) {
    FlowOptAuthUtil.assertModule(moduleManager, applicationManager, moduleId, request, false);
    List<FlowVariableDefine> variables = flowModuleManager.listFlowVariableDefines(moduleId);
    if (variables != null) {
      pageDesc.setTotalRows(variables.size());
    }
    return PageQueryResult.createResult(variables, pageDesc);
  }

  /**
   * Delegates to the variable ForMap variant; the result shape and the total rule match the plain
   * variable list.
   */
  @Operation(summary = "获取模块变量定义列表(含通用模块)")
  @WrapUpResponseBody
  @GetMapping(value = "/variables/map/{moduleId}")
  public PageQueryResult<FlowVariableDefine> listFlowVariableDefinesForMap(
    @PathVariable String moduleId, PageDesc pageDesc, HttpServletRequest request) {
    FlowOptAuthUtil.assertModule(moduleManager, applicationManager, moduleId, request, false);
    List<FlowVariableDefine> variables = flowModuleManager.listFlowVariableDefinesForMap(moduleId);
    if (variables != null) {
      pageDesc.setTotalRows(variables.size());
    }
    return PageQueryResult.createResult(variables, pageDesc);
  }


  /**
   * The log text uses varName, the field that also forms the second key of the variable delete
   * endpoint.
   */
  @Operation(summary = "新增流程变量定义")
  @WrapUpResponseBody
  @PostMapping(value = "/variable")
  public ResponseData saveFlowVariableDefine(@RequestBody FlowVariableDefine variableDefine, HttpServletRequest request) {
    FlowOptAuthUtil.assertAndLogModule(moduleManager, applicationManager, variableDefine.getModuleId(),
      request, true, "workflow", "create",
      "创建流程变量定义：" + variableDefine.getVarName());

    flowModuleManager.saveFlowVariableDefine(variableDefine);
    return ResponseData.makeSuccessResponse();
  }

  /**
   * The moduleId for the check comes from the body, so a body without it reaches the check with
   * null.
   */
  @Operation(summary = "更新流程变量定义")
  @WrapUpResponseBody
  @PutMapping(value = "/variable")
  public ResponseData updateFlowVariableDefine(@RequestBody FlowVariableDefine variableDefine, HttpServletRequest request) {
    FlowOptAuthUtil.assertAndLogModule(moduleManager, applicationManager, variableDefine.getModuleId(),
      request, true, "workflow", "update",
      "修改流程变量定义：" + variableDefine.getVarName());

    flowModuleManager.updateFlowVariableDefine(variableDefine);
    return ResponseData.makeSuccessResponse();
  }

  /**
   * Removes one variable by moduleId plus varName from the path, after the check and log for that
   * moduleId.
   */
  @Operation(summary = "删除流程变量定义")
  @WrapUpResponseBody
  @DeleteMapping(value = "/variable/{moduleId}/{varName}")
  public ResponseData deleteFlowVariableDefine(@PathVariable String moduleId, @PathVariable String varName, HttpServletRequest request) {
    FlowOptAuthUtil.assertAndLogModule(moduleManager, applicationManager, moduleId,
      request, true, "workflow", "delete",
      "删除流程变量定义：" + varName);

    flowModuleManager.deleteFlowVariableDefine(moduleId, varName);
    return ResponseData.makeSuccessResponse();
  }

  /**
   * Stage definitions for the module; the total is set only when the manager returns a non-null
   * list.
   */
  @Operation(summary = "获取模块阶段定义列表")
  @WrapUpResponseBody
  @GetMapping(value = "/stages/{moduleId}")
  public PageQueryResult<FlowStageDefine> listFlowStageDefines(
    @PathVariable String moduleId, PageDesc pageDesc, HttpServletRequest request) {
    FlowOptAuthUtil.assertModule(moduleManager, applicationManager, moduleId, request, false);
    List<FlowStageDefine> stages = flowModuleManager.listFlowStageDefines(moduleId);
    if (stages != null) {
      pageDesc.setTotalRows(stages.size());
    }
    return PageQueryResult.createResult(stages, pageDesc);
  }

  /**
   * Stage list through the manager's ForMap variant, with the same checks and total handling as
   * the plain stage list.
   */
  @Operation(summary = "获取模块阶段定义列表(含通用模块)")
  @WrapUpResponseBody
  @GetMapping(value = "/stages/map/{moduleId}")
  public PageQueryResult<FlowStageDefine> listFlowStageDefinesForMap(
    @PathVariable String moduleId, PageDesc pageDesc, HttpServletRequest request) {
    FlowOptAuthUtil.assertModule(moduleManager, applicationManager, moduleId, request, false);
    List<FlowStageDefine> stages = flowModuleManager.listFlowStageDefinesForMap(moduleId);
    if (stages != null) {
      pageDesc.setTotalRows(stages.size());
    }
    return PageQueryResult.createResult(stages, pageDesc);
  }

  /**
   * The log description carries stageCode, which the delete endpoint also uses to address a stage.
   */
  @Operation(summary = "新增流程阶段定义")
  @WrapUpResponseBody
  @PostMapping(value = "/stage")
  public ResponseData saveFlowStageDefine(@RequestBody FlowStageDefine stageDefine, HttpServletRequest request) {
    FlowOptAuthUtil.assertAndLogModule(moduleManager, applicationManager, stageDefine.getModuleId(),
      request, true, "workflow", "create",
      "创建流程阶段定义：" + stageDefine.getStageCode()
    );

    flowModuleManager.saveFlowStageDefine(stageDefine);
    return ResponseData.makeSuccessResponse();
  }

  /**
   * Update of a stage definition from the body, logged with the "update" action and its stageCode.
   */
  @Operation(summary = "更新流程阶段定义")
  @WrapUpResponseBody
  @PutMapping(value = "/stage")
  public ResponseData updateFlowStageDefine(@RequestBody FlowStageDefine stageDefine, HttpServletRequest request) {
    FlowOptAuthUtil.assertAndLogModule(moduleManager, applicationManager, stageDefine.getModuleId(),
      request, true, "workflow", "update",
      "修改流程阶段定义：" + stageDefine.getStageCode());

    flowModuleManager.updateFlowStageDefine(stageDefine);
    return ResponseData.makeSuccessResponse();
  }

  /**
   * The path pair moduleId and stageCode is passed in that order to deleteFlowStageDefineById.
   */
  @Operation(summary = "删除流程阶段定义")
  @WrapUpResponseBody
  @DeleteMapping(value = "/stage/{moduleId}/{stageCode}")
  public ResponseData deleteFlowStageDefine(@PathVariable String moduleId, @PathVariable String stageCode,
                                            HttpServletRequest request) {
    FlowOptAuthUtil.assertAndLogModule(moduleManager, applicationManager, moduleId,
      request, true, "workflow", "delete",
    "删除流程阶段定义：" + stageCode);
    flowModuleManager.deleteFlowStageDefineById(moduleId, stageCode);
    return ResponseData.makeSuccessResponse();
  }

  /**
   * Organize definitions for the module, returned whole with the total set to the list size when
   * the list is non-null.
   */
  @Operation(summary = "获取模块机构定义列表")
  @WrapUpResponseBody
  @GetMapping(value = "/organizes/{moduleId}")
  public PageQueryResult<FlowOrganizeDefine> listFlowOrganizeDefines(
    @PathVariable String moduleId, PageDesc pageDesc, HttpServletRequest request) {
    FlowOptAuthUtil.assertModule(moduleManager, applicationManager, moduleId, request, false);
    List<FlowOrganizeDefine> organizes = flowModuleManager.listFlowOrganizeDefines(moduleId);
    if (organizes != null) {
      pageDesc.setTotalRows(organizes.size());
    }
    return PageQueryResult.createResult(organizes, pageDesc);
  }

  /**
   * Organize list through the manager's ForMap variant; only the manager method differs from the
   * plain organize list.
   */
  @Operation(summary = "获取模块机构定义列表(含通用模块)")
  @WrapUpResponseBody
  @GetMapping(value = "/organizes/map/{moduleId}")
  public PageQueryResult<FlowOrganizeDefine> listFlowOrganizeDefinesForMap(
    @PathVariable String moduleId, PageDesc pageDesc, HttpServletRequest request) {
    FlowOptAuthUtil.assertModule(moduleManager, applicationManager, moduleId, request, false);
    List<FlowOrganizeDefine> organizes = flowModuleManager.listFlowOrganizeDefinesForMap(moduleId);
    if (organizes != null) {
      pageDesc.setTotalRows(organizes.size());
    }
    return PageQueryResult.createResult(organizes, pageDesc);
  }

  /**
   * Organize definitions are identified by roleCode: the log text here and the delete path both
   * use it.
   */
  @Operation(summary = "新增流程机构定义")
  @WrapUpResponseBody
  @PostMapping(value = "/organize")
  public ResponseData saveFlowOrganizeDefine(@RequestBody FlowOrganizeDefine organizeDefine, HttpServletRequest request) {
    FlowOptAuthUtil.assertAndLogModule(moduleManager, applicationManager, organizeDefine.getModuleId(),
      request, true, "workflow", "create",
      "创建流程机构定义：" + organizeDefine.getRoleCode());

    flowModuleManager.saveFlowOrganizeDefine(organizeDefine);
    return ResponseData.makeSuccessResponse();
  }

  /**
   * The logged description names the organize definition by its roleCode, just as the create
   * handler does.
   */
  @Operation(summary = "更新流程机构定义")
  @WrapUpResponseBody
  @PutMapping(value = "/organize")
  public ResponseData updateFlowOrganizeDefine(@RequestBody FlowOrganizeDefine organizeDefine, HttpServletRequest request) {
    FlowOptAuthUtil.assertAndLogModule(moduleManager, applicationManager, organizeDefine.getModuleId(),
      request, true, "workflow", "update",
      "修改流程机构定义：" + organizeDefine.getRoleCode());

    flowModuleManager.updateFlowOrganizeDefine(organizeDefine);
    return ResponseData.makeSuccessResponse();
  }

  /**
   * Deletes one organize definition by moduleId and roleCode through deleteFlowOrganizeDefineById,
   * after the write check for that module.
   */
  @Operation(summary = "删除流程机构定义")
  @WrapUpResponseBody
  @DeleteMapping(value = "/organize/{moduleId}/{roleCode}")
  public ResponseData deleteFlowOrganizeDefine(@PathVariable String moduleId, @PathVariable String roleCode,
                                               HttpServletRequest request) {
    FlowOptAuthUtil.assertAndLogModule(moduleManager, applicationManager, moduleId,
      request, true, "workflow", "delete",
      "删除流程机构定义：" + roleCode);

    flowModuleManager.deleteFlowOrganizeDefineById(moduleId, roleCode);
    return ResponseData.makeSuccessResponse();
  }
}
