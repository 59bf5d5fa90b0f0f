/*
 * Exposes REST endpoints under /pm/help for a per-application tree of help documents: reading the
 * tree or one document, creating, updating metadata, replacing content, deleting and moving. The
 * two read endpoints pass their result from HelpDocManager straight back with no permission check.
 * The update, content, delete and move endpoints load the stored document by id, then call
 * assertUserCanEditDoc so the session user must be an admin or developer of that document's stored
 * top unit and application, and only then call the manager. Create and metadata update also carry
 * a CertificateFilter keyed on the request body's topUnit and applicationId.
 */
package net.evnerix.platform.pm.controller;

import com.alibaba.fastjson2.JSONArray;
import com.centit.support.common.ObjectException;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.servlet.http.HttpServletRequest;

import net.evnerix.platform.framework.certification.CertificateFilter;
import net.evnerix.platform.framework.certification.SecurityMetadata;
import net.evnerix.platform.framework.common.I18nSupport;
import net.evnerix.platform.framework.controller.BaseController;
import net.evnerix.platform.framework.controller.WrapUpResponseBody;
import net.evnerix.platform.framework.session.SessionDataUtils;
import net.evnerix.platform.pm.po.HelpDoc;
import net.evnerix.platform.pm.service.HelpDocManager;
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
import org.springframework.web.bind.annotation.RequestParam;

@Tag(name = "项目文档", description = "项目帮助文档、操作手册和开发指南")
@Controller
@RequestMapping("/pm/help")
public class HelpDocController extends BaseController {

    @Autowired
    private HelpDocManager helpDocManager;

    @Operation(summary = "获取项目文档树", description = "获取项目的文档树状结构目录")
    @GetMapping("/tree/{applicationId}")
    @WrapUpResponseBody
    public JSONArray getDocTree(
            @Parameter(description = "应用ID", required = true, example = "app123") @PathVariable String applicationId) {
        // The caller's rights are not checked here; any caller reaching this endpoint gets the
        // application's whole tree as HelpDocManager builds it.
        return helpDocManager.getDocTree(applicationId);
    }

    @Operation(summary = "获取文档内容", description = "获取指定文档的详细内容")
    @GetMapping("/{docId}")
    @WrapUpResponseBody
    public HelpDoc getHelpDoc(
            @Parameter(description = "文档ID", required = true, example = "doc123") @PathVariable String docId) {
        return helpDocManager.getHelpDoc(docId);
    }

    @Operation(summary = "创建项目文档", description = "创建新的项目文档")
    @PostMapping
    @WrapUpResponseBody
    @CertificateFilter(topUnit = "helpDoc.topUnit", projectId = "helpDoc.applicationId", groupRole = "developer")
    public void createHelpDoc(
            @Parameter(description = "文档信息", required = true) @RequestBody HelpDoc helpDoc,
            HttpServletRequest request) {
        // The session user's code is set as lastUpdator after the body is bound, so any
        // lastUpdator value sent by the client is overwritten.
        UserInfo currentUser = SessionDataUtils.assertGetSessionUser(request);
        helpDoc.setLastUpdator(currentUser.getUserCode());
        // No stored document exists yet, so assertUserCanEditDoc cannot run; the only permission
        // check is the CertificateFilter on the body's topUnit and applicationId.
        helpDocManager.createHelpDoc(helpDoc);
    }

    @Operation(summary = "更新文档信息", description = "更新文档的标题、归属等信息，不包括内容")
    @PutMapping
    @WrapUpResponseBody
    @CertificateFilter(topUnit = "helpDoc.topUnit", projectId = "helpDoc.applicationId", groupRole = "developer")
    public void updateHelpDoc(
            @Parameter(description = "文档信息", required = true) @RequestBody HelpDoc helpDoc,
            HttpServletRequest request) {
        UserInfo currentUser = SessionDataUtils.assertGetSessionUser(request);
        helpDoc.setLastUpdator(currentUser.getUserCode());
        // The check uses the stored document's topUnit and applicationId, not the body's. So the
        // user must hold rights over the document's current owner, while the CertificateFilter
        // covers the values in the body.
        assertUserCanEditDoc(helpDocManager.getHelpDoc(helpDoc.getDocId()), request);
        helpDocManager.updateHelpDoc(helpDoc);
    }

    private void assertUserCanEditDoc(HelpDoc helpDoc, HttpServletRequest request) {
        // A missing document is rejected with error code 611 before any permission lookup, so an
        // unknown id never reaches the manager.
        if (helpDoc == null) {
            throw new ObjectException(611,
                I18nSupport.getMessage("error.604.doc_not_found"));
        }
        // 只有文档所属应用的管理员或开发人员可以编辑
        UserInfo currentUser = SessionDataUtils.assertGetSessionUser(request);
        // The rights are checked against the document's own top unit and application. A developer
        // of another application is refused even when the id is valid.
        SecurityMetadata.assertAdminOrDeveloper(
            helpDoc.getTopUnit(),helpDoc.getApplicationId(), currentUser.getUserCode());
    }

    @Operation(summary = "更新文档内容", description = "更新文档的具体内容")
    @PutMapping("/content")
    @WrapUpResponseBody
    public void updateHelpDocContent(
            @Parameter(description = "文档ID", required = true, example = "doc123") @RequestParam String docId,
            @Parameter(description = "文档内容，富文本", required = true) @RequestBody String docFile,
            HttpServletRequest request) {
        // This endpoint has no CertificateFilter, so the stored-document check below is its only
        // authorization. The body is taken as a raw rich-text string.
        HelpDoc helpDoc = helpDocManager.getHelpDoc(docId);
        assertUserCanEditDoc(helpDoc, request);
        helpDocManager.updateHelpDocContent(docId, docFile);
    }

    @Operation(summary = "删除项目文档", description = "删除指定的项目文档，如果存在子文档则不能删除")
    @DeleteMapping("/{docId}")
    @WrapUpResponseBody
    public void deleteHelpDoc(
            @Parameter(description = "文档ID", required = true, example = "doc123") @PathVariable String docId,
            HttpServletRequest request) {
        HelpDoc helpDoc = helpDocManager.getHelpDoc(docId);
        assertUserCanEditDoc(helpDoc, request);
        // The loaded entity is passed on rather than the id, so the manager works on the same
        // record that passed the permission check.
        helpDocManager.deleteHelpDoc(helpDoc);
    }

    @Operation(summary = "移动项目文档", description = "移动文档到新的父文档下，并设置排序")
    @PutMapping("/move")
    @WrapUpResponseBody
    public void moveHelpDoc(
            @Parameter(description = "文档ID", required = true, example = "doc123") @RequestParam String docId,
            @Parameter(description = "新的父文档ID", example = "parentDoc123") @RequestParam(required = false) String newParentDocId,
            @Parameter(description = "文档排序号", example = "1") @RequestParam(required = false) Integer docOrder,
            HttpServletRequest request) {
        HelpDoc helpDoc = helpDocManager.getHelpDoc(docId);
        assertUserCanEditDoc(helpDoc, request);
        // Both newParentDocId and docOrder may be null. Rights are checked only on the moved
        // document, not on the target parent.
        helpDocManager.moveHelpDoc(helpDoc, newParentDocId,docOrder);
    }
}
