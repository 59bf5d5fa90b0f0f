/*
 * Serves the /res/i8n endpoints for per-application translated messages, each identified by an
 * application id and a msgKey and stored through I18nMessageManager. Create, update and delete
 * resolve the session user and pass through assertAppDeveloper. That check loads the application
 * and requires the user to be an admin or developer of it within the application's own tenant.
 * Update and delete first look the message up and answer a 604 ResponseData when it is absent.
 * Writes stamp the caller's code and the current time before saving, while the two read endpoints
 * carry only a plain certificate filter.
 */
package net.evnerix.platform.resource.controller;

import com.centit.support.algorithm.DatetimeOpt;
import com.centit.support.common.ObjectException;
import com.centit.support.database.utils.PageDesc;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.servlet.http.HttpServletRequest;

import java.util.List;
import java.util.Map;

import net.evnerix.platform.application.po.ApplicationInfo;
import net.evnerix.platform.application.service.ApplicationManager;
import net.evnerix.platform.framework.certification.CertificateFilter;
import net.evnerix.platform.framework.certification.SecurityMetadata;
import net.evnerix.platform.framework.common.I18nSupport;
import net.evnerix.platform.framework.common.PageQueryResult;
import net.evnerix.platform.framework.common.ResponseData;
import net.evnerix.platform.framework.controller.BaseController;
import net.evnerix.platform.framework.controller.WrapUpResponseBody;
import net.evnerix.platform.framework.session.SessionDataUtils;
import net.evnerix.platform.resource.po.I18nMessage;
import net.evnerix.platform.resource.service.I18nMessageManager;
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

@Tag(name = "国际化信息接口", description = "国际化信息维护")
@Controller
@RequestMapping("/res/i8n")
public class I18nController extends BaseController {

    /**
     * Stores and loads the messages themselves.
     */
    @Autowired
    private I18nMessageManager i18nMessageManager;
    /**
     * Used only to resolve an application and its tenant for the rights check.
     */
    @Autowired
    private ApplicationManager applicationManager;

    /**
     * An unknown application id fails with code 611. Otherwise the user's rights are checked
     * against the tenant read from the stored application, not against any tenant the request
     * supplies.
     */
    private void assertAppDeveloper(String applicationId, UserInfo currentUser) {
        ApplicationInfo applicationInfo = applicationManager.getApplicationInfoById(applicationId);
        if (applicationInfo == null) {
            throw new ObjectException(611,
                I18nSupport.getMessage("error.604.application_not_found"));
        }
        SecurityMetadata.assertAdminOrDeveloper(applicationInfo.getTopUnit(), applicationId, currentUser.getUserCode());
    }

    @Operation(summary = "新增国际化信息", description = "创建新的国际化信息")
    @PostMapping
    @WrapUpResponseBody
    public I18nMessage createI18nMessage(@Parameter(description = "国际化信息", required = true) @RequestBody I18nMessage i18nMessage,
                                         HttpServletRequest request) {
        UserInfo currentUser = SessionDataUtils.assertGetSessionUser(request);
        // The application id comes from the request body, so the check covers the application the
        // message will be filed under.
        assertAppDeveloper(i18nMessage.getApplicationId(), currentUser);
        i18nMessage.setLastUpdator(currentUser.getUserCode());
        // The caller and the time are stamped on the incoming object, overriding any values sent
        // in the body.
        i18nMessage.setLastUpdateTime(DatetimeOpt.currentUtilDate());
        i18nMessageManager.saveNewI18nMessage(i18nMessage);
        // The same object that was saved is echoed back.
        return i18nMessage;
    }


    @Operation(summary = "修改国际化信息", description = "更新已有的国际化信息")
    @PutMapping
    @WrapUpResponseBody
    public ResponseData updateI18nMessage(@Parameter(description = "国际化信息", required = true) @RequestBody I18nMessage i18nMessage,
                                          HttpServletRequest request) {
        // The lookup uses the body's applicationId and msgKey pair. A missing pair yields an error
        // ResponseData instead of an exception.
        I18nMessage dbMessage = i18nMessageManager.getI18nMessage(i18nMessage.getApplicationId(), i18nMessage.getMsgKey());
        if (dbMessage == null) {
            return ResponseData.makeErrorMessage(604,
                getI18nMessage("error.604.object_not_found", request, "I18nMessage", i18nMessage.getMsgKey()));
        }
        UserInfo currentUser = SessionDataUtils.assertGetSessionUser(request);
        // The rights check runs only after the message is found, against the body's application
        // id.
        assertAppDeveloper(i18nMessage.getApplicationId(), currentUser);
        i18nMessage.setLastUpdator(currentUser.getUserCode());
        i18nMessage.setLastUpdateTime(DatetimeOpt.currentUtilDate());
        // The body object, with its new stamps, is what gets saved; the loaded dbMessage is used
        // only for the existence check.
        i18nMessageManager.updateI18nMessage(i18nMessage);
        return ResponseData.makeSuccessResponse();
    }


    @Operation(summary = "删除国际化信息", description = "删除指定的国际化信息")
    @DeleteMapping("/{applicationId}/{msgKey}")
    @WrapUpResponseBody
    public ResponseData deleteI18nMessage(@Parameter(description = "应用ID", required = true) @PathVariable String applicationId,
                                          @Parameter(description = "标签ID", required = true) @PathVariable String msgKey,
                                          HttpServletRequest request) {
        // Both path variables identify the message. A missing one answers 604 before any session
        // lookup.
        I18nMessage dbMessage = i18nMessageManager.getI18nMessage(applicationId, msgKey);
        if (dbMessage == null) {
            return ResponseData.makeErrorMessage(604,
                getI18nMessage("error.604.object_not_found", request, "I18nMessage", msgKey));
        }
        UserInfo currentUser = SessionDataUtils.assertGetSessionUser(request);
        assertAppDeveloper(applicationId, currentUser);
        i18nMessageManager.deleteI18nMessage(applicationId, msgKey);
        return ResponseData.makeSuccessResponse();
    }

    @Operation(summary = "获取国际化信息", description = "根据应用ID和标签ID获取国际化信息")
    @GetMapping("/{applicationId}/{msgKey}")
    @WrapUpResponseBody
    @CertificateFilter
    public I18nMessage getI18nMessage(@Parameter(description = "应用ID", required = true) @PathVariable String applicationId,
                                      @Parameter(description = "标签ID", required = true) @PathVariable String msgKey) {
        // Returns the manager's result unchanged, with no tenant or developer check beyond the
        // certificate filter.
        return i18nMessageManager.getI18nMessage(applicationId, msgKey);
    }


    @Operation(summary = "查询国际化信息列表", description = "分页查询应用下的国际化信息")
    @GetMapping("/list/{applicationId}")
    @WrapUpResponseBody
    @CertificateFilter
    public PageQueryResult<I18nMessage> listI18nMessages
        (@Parameter(description = "应用ID", required = true) @PathVariable String applicationId,
         PageDesc pageDesc, HttpServletRequest request) {

        // Every request parameter becomes a filter. The application id is passed separately from
        // the path.
        Map<String, Object> filterMap = collectRequestParameters(request);
        List<I18nMessage> messages = i18nMessageManager.listI18nMessages(applicationId, filterMap, pageDesc);
        // The same pageDesc passed to the query describes the returned page.
        return PageQueryResult.createResult(messages, pageDesc);
    }

}
