/*
 * Reads tenant user-directory configuration. One method returns a tenant's directories by top
 * unit. Another returns every directory flagged can_login 'T' as entities. A third returns the
 * same login directories as JSON rows through SQL, optionally narrowed to one directory type.
 */
package net.evnerix.platform.system.dao;

import com.alibaba.fastjson2.JSONArray;
import com.centit.framework.jdbc.dao.BaseDaoImpl;
import com.centit.framework.jdbc.dao.DatabaseOptUtils;
import com.centit.support.algorithm.CollectionsOpt;

import java.util.List;
import java.util.Map;

import net.evnerix.platform.system.po.TenantUserDirectory;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Repository;

/**
 * 租户业务系统所属用户目录配置  DAO
 **/

@Repository("tenantUserDirectoryDao")
public class TenantUserDirectoryDao extends BaseDaoImpl<TenantUserDirectory,String> {

    public List<TenantUserDirectory> listTenantUserDirectory(String topUnit){
        // Map.of throws NullPointerException for a null topUnit, so callers must pass a value.
        return super.listObjectsByProperties( Map.of("topUnit", topUnit));
    }

    /**
     * 所有可以用来登录的目录（can_login 'T'）
     */
    public List<TenantUserDirectory> listLoginUserDirectory() {
        return super.listObjectsByProperties(CollectionsOpt.createHashMap("canLogin", "T"));
    }

    public JSONArray listLoginUserDirectory(String directoryType) {
        // Only these five columns are returned. The result uses JSON rows rather than entities.
        String sql = "select directory_id, directory_name, top_unit, directory_type, can_login " +
            " from f_tenant_user_directory where can_login = 'T' ";
        // A blank type or "all" in any case returns every login directory. Any other value, such
        // as "X", adds the directory_type filter.
        if (StringUtils.isNotBlank(directoryType) && !"all".equalsIgnoreCase(directoryType)) {
            return DatabaseOptUtils.listObjectsBySqlAsJson(this, sql + " and directory_type =?", new Object[]{directoryType});
        } else {
            return DatabaseOptUtils.listObjectsBySqlAsJson(this, sql);
        }
    }
}
