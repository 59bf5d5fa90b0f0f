/*
 * Reads and updates one-time page rows: two lookups filter on a single entity property through the
 * inherited property query, and one raw SQL update marks a page as accepted.
 */
package net.evnerix.platform.page.dao;

import com.centit.framework.jdbc.dao.BaseDaoImpl;
import com.centit.framework.jdbc.dao.DatabaseOptUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.evnerix.platform.page.po.OneTimePage;

import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository("oneTimePageDao")
public class OneTimePageDao extends BaseDaoImpl<OneTimePage, String> {

    public List<OneTimePage> listByRelEntityId(String relEntityId) {
        Map<String, Object> filterMap = new HashMap<>();
        filterMap.put("relEntityId", relEntityId);
        return super.listObjectsByProperties(filterMap);
    }

    public List<OneTimePage> listByCreator(String creator) {
        Map<String, Object> filterMap = new HashMap<>();
        filterMap.put("creator", creator);
        return super.listObjectsByProperties(filterMap);
    }

    @Transactional
    public void markAccepted(String pageId) {
        final String sql = "UPDATE F_ONE_TIME_PAGE SET IS_ACCEPT = 'T' WHERE PAGE_ID = ?";
        DatabaseOptUtils.doExecuteSql(this, sql, new Object[]{pageId});
    }
}
