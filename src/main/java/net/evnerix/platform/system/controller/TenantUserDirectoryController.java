/*
 * Maintains each tenant's user directories while keeping secrets out of responses and preserving
 * them across edits. Creation and listing rely on a CertificateFilter keyed to the tenant. Delete
 * and update instead load the stored directory first and call SecurityMetadata.assertTenantAdmin
 * on its stored topUnit. Listed directories pass through toSafeDirectory, which drops userPwd and
 * the keys in SENSITIVE_EXT_PROP_KEYS. Updates restore a blank password and blank or missing
 * secret keys from the stored row, so a listed directory can be edited and sent back without
 * wiping its secrets.
 */
package net.evnerix.platform.system.controller;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;
import com.centit.support.algorithm.DatetimeOpt;
import com.centit.support.common.ObjectException;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.servlet.http.HttpServletRequest;

import java.util.List;
import java.util.Set;

import net.evnerix.platform.framework.certification.CertificateFilter;
import net.evnerix.platform.framework.certification.SecurityMetadata;
import net.evnerix.platform.framework.common.I18nSupport;
import net.evnerix.platform.framework.controller.BaseController;
import net.evnerix.platform.framework.controller.WrapUpResponseBody;
import net.evnerix.platform.framework.session.SessionDataUtils;
import net.evnerix.platform.system.po.TenantUserDirectory;
import net.evnerix.platform.system.po.UserInfo;
import net.evnerix.platform.system.service.TenantUserDirectoryManager;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Strings;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;

@Tag(name="租户用户目录接口", description="维护租户的 LDAP、CAS、OIDC 等用户目录")
@RequestMapping("/sys/user-directory")
@Controller
public class TenantUserDirectoryController extends BaseController {

    @Autowired
    private TenantUserDirectoryManager tenantUserDirectoryManager;

    @Operation(summary = "新建租户用户目录")
    @PostMapping
    @WrapUpResponseBody
    @CertificateFilter(topUnit = "directory.topUnit", groupRole = "tenantAdmin")
    public void createDirectory(@RequestBody TenantUserDirectory directory, HttpServletRequest request) {
        // A blank topUnit is rejected with code 611 before any field is stamped or the directory
        // is saved.
        if(StringUtils.isBlank(directory.getTopUnit()))
            throw new ObjectException(611,
                I18nSupport.getMessage("error.611.topunit_required"));
        UserInfo userInfo = SessionDataUtils.assertGetSessionUser(request);
        directory.setLastUpdateTime(DatetimeOpt.currentUtilDate());
        directory.setLastUpdator(userInfo.getUserCode());
        tenantUserDirectoryManager.saveTenantUserDirectory(directory);
    }

    @Operation(summary = "删除租户用户目录")
    @DeleteMapping(value = "/{directoryId}")
    @WrapUpResponseBody
    public void deleteDirectory(@Parameter(description = "目录ID") @PathVariable String directoryId,
                                HttpServletRequest request) {
        UserInfo currentUser = SessionDataUtils.assertGetSessionUser(request);
        // The directory is loaded before the admin check so that permission is judged against the
        // tenant it is stored under. An unknown id fails with 611 before any permission check.
        TenantUserDirectory directory = assertDirectoryExists(directoryId);
        SecurityMetadata.assertTenantAdmin(directory.getTopUnit(), currentUser.getUserCode());
        tenantUserDirectoryManager.deleteTenantUserDirectoryById(directoryId);
    }

    @Operation(summary = "修改租户用户目录")
    @PutMapping
    @WrapUpResponseBody
    public void updateDirectory(@RequestBody TenantUserDirectory directory, HttpServletRequest request) {
        // An update must name an existing directory; a blank id fails with 611 before anything is
        // loaded.
        if(StringUtils.isBlank(directory.getDirectoryId()))
            throw new ObjectException(611,"用户目录ID不能为空");
        UserInfo userInfo = SessionDataUtils.assertGetSessionUser(request);
        TenantUserDirectory persisted = assertDirectoryExists(directory.getDirectoryId());
        SecurityMetadata.assertTenantAdmin(persisted.getTopUnit(), userInfo.getUserCode());
        // A blank topUnit in the body means "keep" and a different non-blank one is rejected.
        // Either way, the next line forces the stored value.
        if(StringUtils.isNotBlank(directory.getTopUnit())
            && !Strings.CS.equals(directory.getTopUnit(), persisted.getTopUnit())) {
            throw new ObjectException(611,"不允许修改用户目录所属租户");
        }
        directory.setTopUnit(persisted.getTopUnit());
        // A blank password means unchanged. Listed directories never carry userPwd, so sending an
        // edited copy back would otherwise erase it.
        if(StringUtils.isBlank(directory.getUserPwd())) {
            directory.setUserPwd(persisted.getUserPwd());
        }
        // 标准 API 不返回 LDAP 密码、CAS/OIDC client secret 等敏感扩展配置；编辑保存时保留库中旧值。
        directory.setExtProps(mergeSensitiveExtProps(persisted.getExtProps(), directory.getExtProps()));
        directory.setLastUpdateTime(DatetimeOpt.currentUtilDate());
        directory.setLastUpdator(userInfo.getUserCode());
        tenantUserDirectoryManager.updateTenantUserDirectory(directory);
    }

    @Operation(summary = "获取租户用户目录列表")
    @GetMapping(value = "/list/{topUnit}")
    @WrapUpResponseBody
    @CertificateFilter(topUnit = "topUnit", groupRole = "tenantAdmin")
    public List<JSONObject> listDirectory(@Parameter(description = "租户代码") @PathVariable String topUnit) {
        // Each stored row goes through toSafeDirectory, so this list never exposes userPwd or the
        // secret extProps keys.
        return  tenantUserDirectoryManager.listTenantUserDirectory(topUnit).stream()
            .map(this::toSafeDirectory).toList();
    }

    @Operation(summary = "查询系统中支持登录的用户目录")
    @GetMapping(value = "/listCanLogin/{directoryType}")
    @WrapUpResponseBody
    public JSONArray listLoginDirectory(@PathVariable String directoryType) {
        return tenantUserDirectoryManager.listLoginUserDirectory(directoryType);
    }

    /**
     * Shared by delete and update; it returns the stored directory or throws 611 for an unknown
     * id, so callers use the result without a null check.
     */
    private TenantUserDirectory assertDirectoryExists(String directoryId) {
        TenantUserDirectory directory = tenantUserDirectoryManager.getTenantUserDirectoryById(directoryId);
        if(directory == null) {
            throw new ObjectException(611,"用户目录不存在");
        }
        return directory;
    }

    private JSONObject toSafeDirectory(TenantUserDirectory directory) {
        // The entity is converted to a JSONObject so that keys can be removed from the response
        // form.
        JSONObject json = (JSONObject) JSON.toJSON(directory);
        json.remove("userPwd");
        JSONObject extProps = json.getJSONObject("extProps");
        if(extProps != null) {
            removeSensitiveExtProps(extProps);
        }
        return json;
    }

    private JSONObject mergeSensitiveExtProps(JSONObject persisted, JSONObject submitted) {
        // Submitted values win unless they are blank or absent. For example, stored {clientSecret:
        // s, url: a} with submitted {url: b} gives {url: b, clientSecret: s}. Submitted
        // {clientSecret: ""} also gets s back. A null submission becomes an empty object, so the
        // result is never null.
        JSONObject result = submitted == null ? new JSONObject() : submitted;
        // With nothing stored there is nothing to restore; stored keys outside the sensitive set
        // are never copied back.
        if(persisted == null) {
            return result;
        }
        for(String key : SENSITIVE_EXT_PROP_KEYS) {
            if(persisted.containsKey(key) && (!result.containsKey(key) || StringUtils.isBlank(result.getString(key)))) {
                result.put(key, persisted.get(key));
            }
        }
        return result;
    }

    /**
     * Removes the keys in place from the JSONObject passed in.
     */
    private void removeSensitiveExtProps(JSONObject extProps) {
        for(String key : SENSITIVE_EXT_PROP_KEYS) {
            extProps.remove(key);
        }
    }

    /**
     * Lists camelCase, snake_case and plain spellings of the secret keys. The same set drives both
     * stripping on listing and restoring on update, so a key added here is handled both ways.
     */
    private static final Set<String> SENSITIVE_EXT_PROP_KEYS = Set.of(
        "clientSecret", "appSecret", "corpSecret", "client_secret", "app_secret", "secret");
}
