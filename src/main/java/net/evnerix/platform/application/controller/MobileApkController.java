/*
 * Serves the /app/apk endpoints that list, create and delete mobile installation package records.
 * Each endpoint reads the session user, passes a SecurityMetadata check and only then calls
 * MobileApkManager. Listing needs only membership in the tenant named in the path. Creating and
 * deleting need admin or developer rights on the package's application: for creation the IDs come
 * from the submitted body, and for deletion they come from the stored record.
 */
package net.evnerix.platform.application.controller;

import com.alibaba.fastjson2.JSONArray;
import com.centit.support.common.ObjectException;
import com.centit.support.database.utils.PageDesc;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.servlet.http.HttpServletRequest;

import net.evnerix.platform.application.po.MobileApkInfo;
import net.evnerix.platform.application.service.MobileApkManager;
import net.evnerix.platform.framework.certification.SecurityMetadata;
import net.evnerix.platform.framework.common.I18nSupport;
import net.evnerix.platform.framework.common.PageQueryResult;
import net.evnerix.platform.framework.common.ResponseData;
import net.evnerix.platform.framework.controller.BaseController;
import net.evnerix.platform.framework.controller.WrapUpResponseBody;
import net.evnerix.platform.framework.session.SessionDataUtils;
import net.evnerix.platform.system.po.UserInfo;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;

/**
 * 移动端APP安装包管理Controller,提供安装包版本的增删查
 */
@Tag(name = "移动端APP安装包维护", description = "移动端APP安装包维护")
@Controller
@RequestMapping("/app/apk")
public class MobileApkController extends BaseController {

    @Autowired
    private MobileApkManager mobileApkManager;

    /**
     * 根据租户ID和apk类别获取apk列表
     *
     * @param apkType   apk类别
     * @param pageDesc  分页参数
     * @param topUnit   租户id
     * @param request   请求
     */
    @Operation(summary = "获取安装包列表", description = "根据应用ID获取移动端APP安装包列表")
    @GetMapping("/list/{topUnit}")
    @WrapUpResponseBody
    public PageQueryResult<Object> listByApplicationId(
            @Parameter(description = "租户ID", required = true) @PathVariable String topUnit,
            @Parameter(description = "Apk类别", required = true) String apkType,
            PageDesc pageDesc, HttpServletRequest request) {
        // The user code from the session is what the tenant check uses. apkType has no annotation,
        // so Spring binds it by name and it is null when the query omits it.
        UserInfo currentUser = SessionDataUtils.assertGetSessionUser(request);
        // Tenant membership is enough for listing; no application-level right is checked.
        SecurityMetadata.assertTenantUser(topUnit, currentUser.getUserCode());
        JSONArray apkList = mobileApkManager.listMobileApkByTopUnit(topUnit, apkType, pageDesc);
        // The PageDesc handed to the manager is reused here, so any paging state the manager sets
        // on it reaches the client.
        return PageQueryResult.createResult(apkList, pageDesc);
    }

    /**
     * 创建APK安装包信息
     *
     * @param apkInfo APK信息
     * @param request HTTP请求
     * @return 创建后的APK信息
     */
    @Operation(summary = "新建安装包版本", description = "创建一个新的移动端APP安装包版本")
    @PostMapping
    @WrapUpResponseBody
    public MobileApkInfo createApkInfo(
            @Parameter(description = "安装包信息") @RequestBody MobileApkInfo apkInfo,
            HttpServletRequest request) {
        UserInfo currentUser = SessionDataUtils.assertGetSessionUser(request);
        // No stored record exists yet, so rights are checked against the tenant and application
        // IDs in the submitted body.
        SecurityMetadata.assertAdminOrDeveloper(
                apkInfo.getTopUnit(), apkInfo.getApplicationId(), currentUser.getUserCode());

        // 设置创建人
        apkInfo.setCreator(currentUser.getUserCode());

        // The creator was overwritten with the session user's code just above, so a creator sent
        // by the client never reaches the manager.
        return mobileApkManager.createApkInfo(apkInfo);
    }

    /**
     * 删除APK信息
     *
     * @param apkId   APK ID
     * @param request HTTP请求
     * @return 删除结果
     */
    @Operation(summary = "删除安装包版本", description = "删除指定的移动端APP安装包版本")
    @DeleteMapping("/{apkId}")
    @WrapUpResponseBody
    public ResponseData deleteApkInfo(
            @Parameter(description = "安装包ID", required = true) @PathVariable String apkId,
            HttpServletRequest request) {
        UserInfo currentUser = SessionDataUtils.assertGetSessionUser(request);

        // The record is loaded before the rights check because the tenant and application the
        // check uses come from the stored record, not from the request.
        MobileApkInfo apkInfo = mobileApkManager.getApkInfoById(apkId);
        if (apkInfo == null) {
            // An unknown ID stops here with code 611 and a localized not-found message, so the
            // deletion is never attempted.
            throw new ObjectException(611,
                    I18nSupport.getMessage("error.604.apk_not_found"));
        }
        SecurityMetadata.assertAdminOrDeveloper(
                apkInfo.getTopUnit(), apkInfo.getApplicationId(), currentUser.getUserCode());

        mobileApkManager.deleteApkInfo(apkId);
        return ResponseData.makeSuccessResponse();
    }
}
