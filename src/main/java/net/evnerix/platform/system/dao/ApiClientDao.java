/*
 * Spring repository for ApiClient records keyed by String; all persistence comes from inherited
 * BaseDaoImpl.
 */
package net.evnerix.platform.system.dao;

import com.centit.framework.jdbc.dao.BaseDaoImpl;

import net.evnerix.platform.system.po.ApiClient;

import org.springframework.stereotype.Repository;

@Repository("apiClientDao")
public class ApiClientDao extends BaseDaoImpl<ApiClient, String> {
}
