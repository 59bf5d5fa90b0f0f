/*
 * Manages OAuth clients for machine-to-machine access and issues their access tokens. Create,
 * update, delete and list calls are scoped to a tenant's top unit: createApiClient checks that the
 * application belongs to that unit, and update and delete go through requireTenantApiClient, which
 * refuses clients owned by another unit. Client secrets are stored only as a PasswordEncoder hash.
 * issueClientCredentialsToken checks a presented secret against that hash with the same encoder,
 * then has JwtTokenService sign a token built from the stored client record.
 */
package net.evnerix.platform.system.service.impl;

import com.centit.support.algorithm.DatetimeOpt;
import com.centit.support.algorithm.UuidOpt;
import com.centit.support.common.ObjectException;
import com.centit.support.database.utils.PageDesc;

import java.util.List;
import java.util.Map;

import net.evnerix.platform.application.po.ApplicationInfo;
import net.evnerix.platform.application.service.ApplicationManager;
import net.evnerix.platform.config.OnM2mEnabledCondition;
import net.evnerix.platform.framework.certification.JwtTokenService;
import net.evnerix.platform.framework.certification.PasswordEncoder;
import net.evnerix.platform.framework.common.I18nSupport;
import net.evnerix.platform.system.dao.ApiClientDao;
import net.evnerix.platform.system.dto.ApiClientPrincipal;
import net.evnerix.platform.system.dto.OAuthTokenResponse;
import net.evnerix.platform.system.po.ApiClient;
import net.evnerix.platform.system.po.UserInfo;
import net.evnerix.platform.system.service.ApiClientManager;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Strings;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Conditional;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Registered as a bean only when OnM2mEnabledCondition matches; the class-level Transactional runs
 * each public method in a transaction.
 */
@Service("apiClientManager")
@Transactional
@Conditional(OnM2mEnabledCondition.class)
public class ApiClientManagerImpl implements ApiClientManager {

    /**
     * The only grant_type value issueClientCredentialsToken accepts; any other value, null
     * included, fails with 611.
     */
    private static final String CLIENT_CREDENTIALS = "client_credentials";

    @Autowired
    private ApiClientDao apiClientDao;
    @Autowired
    private ApplicationManager applicationManager;
    @Autowired
    private PasswordEncoder passwordEncoder;
    @Autowired
    private JwtTokenService jwtTokenService;

    @Override
    public ApiClient createApiClient(ApiClient createRequest) {
        // Secret, application and bound role are mandatory; client id, name, description and
        // status may be blank and are defaulted or set to null below.
        if( StringUtils.isAnyBlank(
                createRequest.getClientSecret(), createRequest.getApplicationId(), createRequest.getBoundRoleCode()))
            throw new ObjectException(611, I18nSupport.getMessage(
                    "error.611.oauth_client_fields_required"));
        // Must run before validateApplication, which calls trim on the top unit and would
        // otherwise fail on null with a NullPointerException instead of the 611 error.
        validateTopUnit(createRequest.getTopUnit());
        validateApplication(createRequest.getTopUnit(), createRequest.getApplicationId());
        // A blank or whitespace-only client id becomes null here and is replaced by a generated
        // one, so callers may omit it.
        String clientId = StringUtils.trimToNull(createRequest.getClientId());
        if( clientId == null ) {
            clientId = UuidOpt.getUuidAsString22();
        }
        // An id already in use, whether supplied or generated, is rejected with 702 rather than
        // overwriting the stored client.
        if( apiClientDao.getObjectById(clientId) != null )
            throw new ObjectException(702, I18nSupport.getMessage(
                    "error.702.oauth_client_id_exists", clientId));
        ApiClient apiClient = new ApiClient();
        apiClient.setClientId(clientId);
        // Only the hash is kept, and the plain secret is never copied onto the saved object;
        // hashing uses the client id as user code, the same as the holder built at token time.
        apiClient.setClientSecretHash(encodeClientSecret(clientId, createRequest.getClientSecret()));
        apiClient.setApplicationId(createRequest.getApplicationId());
        apiClient.setTopUnit(createRequest.getTopUnit());
        apiClient.setClientName(StringUtils.trimToNull(createRequest.getClientName()));
        apiClient.setClientDesc(StringUtils.trimToNull(createRequest.getClientDesc()));
        apiClient.setBoundRoleCode(createRequest.getBoundRoleCode());
        // A blank status defaults to active "T"; any other value must be exactly "T" or "F", so
        // "t" or "X" fails with 611.
        apiClient.setStatus(StringUtils.defaultIfBlank(createRequest.getStatus(), "T"));
        validateStatus(apiClient.getStatus());
        apiClient.setCreateTime(DatetimeOpt.currentUtilDate());
        apiClient.setLastUpdateTime(apiClient.getCreateTime());
        apiClientDao.saveNewObject(apiClient);
        return apiClient;
    }

    @Override
    public ApiClient updateApiClient(ApiClient updateRequest) {
        // Fails unless the client exists and belongs to the request's top unit; only name, status
        // and description change here.
        ApiClient apiClient = requireTenantApiClient(updateRequest.getTopUnit(), updateRequest.getClientId());
        // Unlike create, update has no default: a blank status becomes null, and validateStatus
        // rejects it with 611.
        String status = StringUtils.trimToNull(updateRequest.getStatus());
        validateStatus(status);
        // Name and description are replaced, not merged, so leaving them blank in the request
        // clears the stored values.
        apiClient.setClientName(StringUtils.trimToNull(updateRequest.getClientName()));
        apiClient.setStatus(status);
        apiClient.setClientDesc(StringUtils.trimToNull(updateRequest.getClientDesc()));
        apiClient.setLastUpdateTime(DatetimeOpt.currentUtilDate());
        // Only the four listed properties are written, so the secret hash, application, tenant and
        // bound role stay as stored.
        apiClientDao.updateObject(new String[] {"clientName", "status", "clientDesc", "lastUpdateTime"}, apiClient);
        return apiClient;
    }

    @Override
    public void deleteApiClient(String topUnit, String clientId) {
        // The tenant check in requireTenantApiClient keeps one top unit from deleting another
        // unit's client.
        ApiClient apiClient = requireTenantApiClient(topUnit, clientId);
        apiClientDao.deleteObjectById(apiClient.getClientId());
    }

    @Override
    public List<ApiClient> listApiClients(String topUnit, PageDesc pageDesc) {
        validateTopUnit(topUnit);
        return apiClientDao.listObjectsByProperties(Map.of("topUnit", topUnit.trim()), pageDesc);
    }

    @Override
    public OAuthTokenResponse issueClientCredentialsToken(String grantType, String clientId, String clientSecret) {
        if( !CLIENT_CREDENTIALS.equals(grantType) ) {
            throw new ObjectException(611, I18nSupport.getMessage(
                    "error.611.oauth_grant_type_unsupported"));
        }
        // A blank id or secret, an unknown id, a status other than "T" and a wrong secret all give
        // the same 401 invalidClient error, so the response does not show which check failed.
        if( StringUtils.isAnyBlank(clientId, clientSecret) ) {
            throw invalidClient();
        }
        ApiClient apiClient = apiClientDao.getObjectById(clientId);
        if( apiClient == null || !"T".equals(apiClient.getStatus()) ) {
            throw invalidClient();
        }
        // A stored client missing its hash, application, tenant or role fails with 611 before the
        // secret is checked.
        validateClientConfiguration(apiClient);
        // the password encoder works on users, so the client is wrapped in a UserInfo
        UserInfo secretHolder = new UserInfo();
        // Mirrors encodeClientSecret: the client id goes in as user code and the stored hash as
        // the PIN that checkPassword compares against.
        secretHolder.setUserCode(apiClient.getClientId());
        secretHolder.setUserPin(apiClient.getClientSecretHash());
        if( !passwordEncoder.checkPassword(secretHolder, clientSecret) ) {
            throw invalidClient();
        }

        // Token claims come only from the stored client, not from the request, so the role and
        // tenant in the token are those saved with the client.
        ApiClientPrincipal principal = new ApiClientPrincipal();
        principal.setClientId(apiClient.getClientId());
        principal.setClientName(apiClient.getClientName());
        principal.setApplicationId(apiClient.getApplicationId());
        principal.setTopUnit(apiClient.getTopUnit());
        principal.setRoleCode(apiClient.getBoundRoleCode());
        OAuthTokenResponse response = new OAuthTokenResponse();
        response.setAccessToken(jwtTokenService.issueToken(principal));
        response.setExpiresIn(jwtTokenService.getAccessTokenSeconds());
        return response;
    }

    /**
     * Checks run in order: blank top unit gives 611, blank client id 611, unknown client 404, and
     * another tenant 403. The tenant match is exact and case-sensitive, so "U1" does not match a
     * stored "u1".
     */
    private ApiClient requireTenantApiClient(String topUnit, String clientId) {
        validateTopUnit(topUnit);
        if( StringUtils.isBlank(clientId) ) {
            throw new ObjectException(611, I18nSupport.getMessage(
                    "error.611.oauth_client_id_required"));
        }
        ApiClient apiClient = apiClientDao.getObjectById(clientId);
        if( apiClient == null ) {
            throw new ObjectException(404, I18nSupport.getMessage(
                    "error.604.oauth_client_not_found", clientId));
        }
        if( !Strings.CS.equals(topUnit, apiClient.getTopUnit()) ) {
            throw new ObjectException(403, I18nSupport.getMessage(
                    "error.403.oauth_client_not_belong_to_tenant"));
        }
        return apiClient;
    }

    private void validateTopUnit(String topUnit) {
        if( StringUtils.isBlank(topUnit) ) {
            throw new ObjectException(611, I18nSupport.getMessage(
                    "error.611.topunit_required"));
        }
    }

    /**
     * Requires the application to exist (404 otherwise) and its top unit to equal the trimmed
     * tenant code exactly (403 otherwise).
     */
    private void validateApplication(String topUnit, String applicationId) {
        ApplicationInfo application = applicationManager.getApplicationInfoById(applicationId);
        if( application == null ) {
            throw new ObjectException(404, I18nSupport.getMessage(
                    "error.604.application_not_exist", applicationId));
        }
        if( !Strings.CS.equals(topUnit.trim(), application.getTopUnit()) ) {
            throw new ObjectException(403, I18nSupport.getMessage(
                    "error.403.oauth_application_not_belong_to_tenant"));
        }
    }

    /**
     * Builds a bare UserInfo that holds only the client id as user code, so the user-oriented
     * encoder can hash a client secret.
     */
    private String encodeClientSecret(String clientId, String clientSecret) {
        UserInfo secretHolder = new UserInfo();
        secretHolder.setUserCode(clientId);
        return passwordEncoder.encodePassword(secretHolder, clientSecret);
    }

    /**
     * The comparison is case-sensitive, and null or blank also fail, which is what makes status
     * mandatory on update.
     */
    private void validateStatus(String status) {
        if( !Strings.CS.equalsAny(status, "T", "F") ) {
            throw new ObjectException(611, I18nSupport.getMessage(
                    "error.611.oauth_client_status_invalid"));
        }
    }

    private void validateClientConfiguration(ApiClient apiClient) {
        if( StringUtils.isAnyBlank(
                apiClient.getClientSecretHash(), apiClient.getApplicationId(),
                apiClient.getTopUnit(), apiClient.getBoundRoleCode()) ) {
            throw new ObjectException(611, I18nSupport.getMessage(
                    "error.611.oauth_client_config_invalid"));
        }
    }

    /**
     * Returned rather than thrown, so each caller writes throw invalidClient() and the branch
     * visibly ends there.
     */
    private ObjectException invalidClient() {
        return new ObjectException(401, I18nSupport.getMessage(
                "error.401.oauth_invalid_client"));
    }

}
