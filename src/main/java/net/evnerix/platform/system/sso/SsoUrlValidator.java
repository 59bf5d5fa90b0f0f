/*
 * Checks endpoint URLs taken from SSO protocol configuration and returns them in normalized form.
 * Both adapters pass every configured remote address through requireEndpoint before using it.
 */
package net.evnerix.platform.system.sso;

import com.alibaba.fastjson2.JSONObject;
import com.centit.support.common.ObjectException;

import java.net.URI;
import java.net.URISyntaxException;

import net.evnerix.platform.framework.common.I18nSupport;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Strings;

final class SsoUrlValidator {

    private SsoUrlValidator() {
    }

    /**
     * The value must parse as an absolute URI with a host, and it must have no user-info or
     * fragment. Its scheme must be https, or http when allowHttp is set.
     */
    static String requireEndpoint(JSONObject config, String key) {
        String value = config == null ? null : config.getString(key);
        if (StringUtils.isBlank(value)) {
            throw new ObjectException(I18nSupport.getMessage("error.611.sso_oidc_config_missing", key));
        }
        try {
            URI uri = new URI(value.trim());
            // Plain http is permitted only when allowHttp is explicitly true.
            boolean allowHttp = config != null && Boolean.TRUE.equals(config.getBoolean("allowHttp"));
            if (!uri.isAbsolute()
                    || uri.getHost() == null
                    || uri.getUserInfo() != null
                    || uri.getFragment() != null
                    || (!"https".equalsIgnoreCase(uri.getScheme())
                    && !(allowHttp && "http".equalsIgnoreCase(uri.getScheme())))) {
                throw new IllegalArgumentException("unsupported endpoint URI");
            }
            return Strings.CS.removeEnd(value.trim(), "/");
        } catch (URISyntaxException | IllegalArgumentException e) {
            throw new ObjectException(I18nSupport.getMessage("error.611.sso_endpoint_invalid", key));
        }
    }
}
