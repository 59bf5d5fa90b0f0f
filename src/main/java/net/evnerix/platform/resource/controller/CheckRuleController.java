/*
 * REST endpoints under /res/check maintain data check rules and let a caller try out a check
 * formula. Each write or read loads the stored rule through DataCheckRuleManager and checks the
 * session user against that stored rule's topUnit before acting. Create and update stamp the
 * user's code as last updator. Delete writes its operation log by hand, while create and update
 * declare theirs through @RecordOperationLog. A topUnit of "system" marks rules that any logged-in
 * user may read one at a time, and the listAll endpoint merges those with the tenant's own rules.
 */
package net.evnerix.platform.resource.controller;

import com.alibaba.fastjson2.JSONObject;
import com.centit.support.compiler.ObjectTranslate;
import com.centit.support.compiler.VariableFormula;
import com.centit.support.database.utils.PageDesc;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.servlet.http.HttpServletRequest;

import java.util.List;
import java.util.Map;

import net.evnerix.platform.framework.certification.CertificateFilter;
import net.evnerix.platform.framework.certification.SecurityMetadata;
import net.evnerix.platform.framework.common.PageQueryResult;
import net.evnerix.platform.framework.common.ResponseData;
import net.evnerix.platform.framework.common.WebOptUtils;
import net.evnerix.platform.framework.controller.BaseController;
import net.evnerix.platform.framework.controller.WrapUpResponseBody;
import net.evnerix.platform.framework.logbook.OperationLog;
import net.evnerix.platform.framework.logbook.OperationLogCenter;
import net.evnerix.platform.framework.logbook.RecordOperationLog;
import net.evnerix.platform.framework.session.SessionDataUtils;
import net.evnerix.platform.resource.po.DataCheckRule;
import net.evnerix.platform.resource.service.DataCheckRuleManager;
import net.evnerix.platform.resource.utils.DataCheckResult;
import net.evnerix.platform.system.po.UserInfo;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;

/*
 * 数据校验规则API接口
 */
@Tag(name = "校验规则接口", description = "数据校验规则维护接口")
@Controller
@RequestMapping("/res/check")
public class CheckRuleController extends BaseController {
  /**
   * Every endpoint except testFormula goes through this manager for loading, saving and listing
   * rules.
   */
  @Autowired
  private DataCheckRuleManager dataCheckRuleManager;

  @Operation(summary = "新增校验规则", description = "创建新的数据校验规则")
  @PostMapping
  @WrapUpResponseBody
  @CertificateFilter(topUnit = "checkRule.topUnit", groupRole = "resourceAdmin")
  @RecordOperationLog(content = "创建校验规则：{checkRule.ruleName}", module = "checkRule", method =
    "create", topUnit = "checkRule.topUnit")
  public DataCheckRule createCheckRule(
    @Parameter(description = "校验规则", required = true) @RequestBody DataCheckRule checkRule,
    HttpServletRequest request) {
    // The session user's code is written onto the incoming rule, so whatever lastUpdator the
    // client sent is overwritten before saving.
    UserInfo currentUser = SessionDataUtils.assertGetSessionUser(request);
    checkRule.setLastUpdator(currentUser.getUserCode());
    // The same object is returned, so the response carries any values the save put on it.
    dataCheckRuleManager.saveNewObject(checkRule);
    return checkRule;
  }

  @Operation(summary = "修改校验规则", description = "更新已有的数据校验规则")
  @PutMapping
  @WrapUpResponseBody
  @CertificateFilter(topUnit = "checkRule.topUnit", groupRole = "resourceAdmin")
  @RecordOperationLog(content = "修改校验规则：{checkRule.ruleName}", module = "checkRule", method =
    "update", topUnit = "checkRule.topUnit")
  public ResponseData updateCheckRule(
    @Parameter(description = "校验规则", required = true) @RequestBody DataCheckRule checkRule,
    HttpServletRequest request) {
    // The rule is looked up by the ID in the body, and a missing rule gives error 604 before any
    // session or permission check runs.
    DataCheckRule dbRule = dataCheckRuleManager.getObjectById(checkRule.getRuleId());
    if (dbRule == null) {
      return ResponseData.makeErrorMessage(604,
        getI18nMessage("error.604.object_not_found", request, "DataCheckRule",
          checkRule.getRuleId()));
    }
    UserInfo currentUser = SessionDataUtils.assertGetSessionUser(request);
    // Admin rights are checked against the stored rule's topUnit, not the one in the request body,
    // so the body cannot change which tenant is checked.
    SecurityMetadata.assertResourceAdmin(dbRule.getTopUnit(), currentUser.getUserCode());
    checkRule.setLastUpdator(currentUser.getUserCode());
    // The whole submitted object replaces the stored one, and the fetched dbRule is used only for
    // the existence and permission checks.
    dataCheckRuleManager.updateObject(checkRule);
    return ResponseData.makeSuccessResponse();
  }

  @Operation(summary = "删除校验规则", description = "删除指定的校验规则")
  @DeleteMapping("/{ruleId}")
  @WrapUpResponseBody
  public ResponseData deleteCheckRule(
    @Parameter(description = "规则ID", required = true) @PathVariable String ruleId,
    HttpServletRequest request) {
    // Unlike create and update, this endpoint has no @CertificateFilter or @RecordOperationLog, so
    // its existence check, admin check and log are all done in the body below.
    DataCheckRule dbRule = dataCheckRuleManager.getObjectById(ruleId);
    if (dbRule == null) {
      return ResponseData.makeErrorMessage(604,
        getI18nMessage("error.604.object_not_found", request, "DataCheckRule", ruleId));
    }
    UserInfo currentUser = SessionDataUtils.assertGetSessionUser(request);
    SecurityMetadata.assertResourceAdmin(dbRule.getTopUnit(), currentUser.getUserCode());
    // dbRule was fetched before deleting, so the log entry below can still use its name and
    // topUnit once the record is gone.
    dataCheckRuleManager.deleteObjectById(ruleId);
    //记录操作日志
    OperationLogCenter.log(
      OperationLog.create().module("checkRule").method("delete").user(currentUser.getUserCode())
        .topUnit(dbRule.getTopUnit()).loginIp(WebOptUtils.getRequestAddr(request))
        .content("删除校验规则：" + dbRule.getRuleName() + "(" + ruleId + ")"));
    return ResponseData.makeSuccessResponse();
  }

  @Operation(summary = "获取校验规则", description = "根据规则ID获取校验规则")
  @GetMapping("/{ruleId}")
  @WrapUpResponseBody
  public DataCheckRule getCheckRule(
    @Parameter(description = "规则ID", required = true) @PathVariable String ruleId,
    HttpServletRequest request) {
    DataCheckRule dbRule = dataCheckRuleManager.getObjectById(ruleId);
    if (dbRule == null) {
      // A missing rule gives a null result rather than an error message, and no session check
      // happens on this path.
      return null;
    }
    // The session user is resolved even for system rules, but it is only used for the membership
    // check below.
    UserInfo currentUser = SessionDataUtils.assertGetSessionUser(request);
    //系统级规则不需要进一步的权限验证
    if ("system".equals(dbRule.getTopUnit())) {
      return dbRule;
    }
    // For a tenant rule, the caller must be a member of any team in that rule's topUnit.
    SecurityMetadata.assertAnyTeamMember(dbRule.getTopUnit(), currentUser.getUserCode());
    return dbRule;
  }

  @Operation(summary = "查询校验规则列表", description = "根据租户查询校验规则列表")
  @GetMapping("/list")
  @WrapUpResponseBody
  @CertificateFilter(topUnit = "topUnit", groupRole = "anyTeam")
  public PageQueryResult<DataCheckRule> listCheckRules(
    @Parameter(description = "租户ID", required = true) String topUnit, PageDesc pageDesc,
    HttpServletRequest request) {
    // Every request parameter goes into the filter, alongside the explicit topUnit and paging
    // arguments.
    Map<String, Object> filterMap = BaseController.collectRequestParameters(request);
    List<DataCheckRule> rules = dataCheckRuleManager.listRulesByFilter(topUnit, filterMap, pageDesc);
    // The same pageDesc passed to the manager is used to build the paged result.
    return PageQueryResult.createResult(rules, pageDesc);
  }

  @Operation(summary = "查询租户所有可以访问的校验规则列表")
  @GetMapping("/listAll")
  @WrapUpResponseBody
  @CertificateFilter(topUnit = "topUnit", groupRole = "anyTeam")
  public List<DataCheckRule> listCheckRules(
    @Parameter(description = "租户ID", required = true) String topUnit) {
    // This overload takes no paging and returns the tenant's rules together with the system-level
    // ones in one list.
    return dataCheckRuleManager.listRulesByTopUnitWithSystem(topUnit);
  }

  @PostMapping("/testFormula")
  @Operation(summary = "测试表达式")
  @WrapUpResponseBody
  public Object testFormula(@RequestBody JSONObject jsonObject) {
    // A fresh formula evaluator is built for each request, so nothing carries over between calls.
    VariableFormula variableFormula = new VariableFormula();
    // 提供额外的函数
    variableFormula.setExtendFuncMap(DataCheckResult.extraFunc);
    // The "params" value from the body is the source that formula variables are resolved from.
    variableFormula.setTrans(new ObjectTranslate(jsonObject.get("params")));
    // A body without a "formula" key is evaluated as an empty formula instead of failing on a
    // missing key.
    variableFormula.setFormula(jsonObject.containsKey("formula") ? jsonObject.getString("formula") : "");
    return variableFormula.calcFormula();
  }
}
