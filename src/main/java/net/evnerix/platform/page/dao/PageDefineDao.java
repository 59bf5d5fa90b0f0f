/*
 * Queries and maintains published page definitions in f_page_define. The listing methods get their
 * rows in one of two ways: a full-column select built from the entity's JPA mapping plus a
 * hand-written filter, or the inherited property filter; both leave out soft-deleted pages. The
 * maintenance methods run raw SQL to back-fill SOURCE_ID and to toggle IS_DELETED for the recycle
 * bin. The two JSON readers return a page's stored definition and data-structure texts, parsed and
 * wrapped as {page, structure}: one for the PC layout and one for the app layout.
 */
package net.evnerix.platform.page.dao;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONObject;
import com.centit.framework.jdbc.dao.BaseDaoImpl;
import com.centit.framework.jdbc.dao.DatabaseOptUtils;
import com.centit.support.algorithm.CollectionsOpt;
import com.centit.support.algorithm.DatetimeOpt;
import com.centit.support.database.jsonmaptable.GeneralJsonObjectDao;
import com.centit.support.database.metadata.TableField;
import com.centit.support.database.orm.JpaMetadata;

import java.util.List;

import net.evnerix.platform.page.po.PageDefine;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.springframework.stereotype.Repository;

@Repository("pageDefineDao")
public class PageDefineDao extends BaseDaoImpl<PageDefine, String> {

    public List<PageDefine> listPageWithDefByApplicationId(final String applicationId) {

        // The select column list comes from PageDefine's table mapping, and the filter keeps only
        // non-deleted pages of one application; the generated SQL text, the left of the pair, runs
        // with the application ID as its only parameter.
        final Pair<String, TableField[]> querySql =
                GeneralJsonObjectDao.buildSelectSqlWithFields(JpaMetadata.fetchTableMapInfo(PageDefine.class), null,
                        false, "APPLICATION_ID = ? and is_deleted = 'F' ", false, null);

        return listObjectsBySql(querySql.getLeft(), new Object[]{applicationId});
    }

    public List<PageDefine> listPageWithDefByModuleId(final String moduleId) {
        final Pair<String, TableField[]> querySql =
                GeneralJsonObjectDao.buildSelectSqlWithFields(JpaMetadata.fetchTableMapInfo(PageDefine.class), null,
                        false, "MODULE_ID = ? and is_deleted = 'F' ", false, null);

        return listObjectsBySql(querySql.getLeft(), new Object[]{moduleId});
    }

    /**
     * Unlike the two SQL-built listings, this filters through entity properties, so the framework
     * maps deleted=false instead of the code writing 'F' into the SQL.
     */
    public List<PageDefine> listPagesByModuleId(String moduleId) {
        return listObjectsByProperties(CollectionsOpt.createHashMap("moduleId", moduleId, "deleted", false));
    }

    /**
     * Only rows whose SOURCE_ID is null are touched, so a page already linked to a source keeps
     * that link and a repeated call changes nothing; for example, a new page P1 ends up with
     * SOURCE_ID = P1.
     */
    public void updateSourceId(final String applicationId) {
        DatabaseOptUtils.doExecuteSql(this,
                "update f_page_define set SOURCE_ID = page_id where APPLICATION_ID = ? and SOURCE_ID is null",
                new Object[]{applicationId});
    }

    public void updateSourceIdByModule(String moduleId) {
        DatabaseOptUtils.doExecuteSql(this,
                "update f_page_define set SOURCE_ID = page_id where module_ID = ? and SOURCE_ID is null",
                new Object[]{moduleId});
    }

    /**
     * Soft delete: the row stays, but the is_deleted = 'F' filters above stop returning it;
     * publish_time is overwritten with the current time here and again on recovery.
     */
    public void moveToRecycleBin(String pageId) {
        DatabaseOptUtils.doExecuteSql(this,
                "update f_page_define set IS_DELETED = 'T', publish_time = ?  where page_id = ?",
                new Object[]{DatetimeOpt.currentUtilDate(), pageId});
    }

    public void recoverFromRecycleBin(String pageId) {
        DatabaseOptUtils.doExecuteSql(this,
                "update f_page_define set IS_DELETED = 'F', publish_time = ?  where page_id = ?",
                new Object[]{DatetimeOpt.currentUtilDate(), pageId});
    }

    public JSONObject getPcPageDefJson(final String pageId) {
        final JSONObject jsonObject = DatabaseOptUtils.getObjectBySqlAsJson(this,
                "select PAGE_DEFINITION, DATA_STRUCTURE from f_page_define where page_id = ?",
                new Object[]{pageId}
        );
        // When no row matches the ID, the method returns null rather than an empty wrapper.
        if (jsonObject == null) {
            return null;
        }
        final JSONObject page = new JSONObject();
        page.put("page", JSON.parse(jsonObject.getString("pageDefinition")));
        page.put("structure", JSON.parse(jsonObject.getString("dataStructure")));
        return page;
    }


    public JSONObject getAppPageDefJson(final String pageId) {
        final JSONObject jsonObject = DatabaseOptUtils.getObjectBySqlAsJson(this,
                "select PAGE_DEFINITION, APP_PAGE_DEFINITION, DATA_STRUCTURE from f_page_define where page_id = ?",
                new Object[]{pageId}
        );
        if (jsonObject == null) {
            return null;
        }
        // The app-specific definition wins; a null, empty or whitespace-only one falls back to the
        // PC definition, and both layouts share the same data structure.
        String pageJson = jsonObject.getString("appPageDefinition");
        if (StringUtils.isBlank(pageJson)) {
            pageJson = jsonObject.getString("pageDefinition");
        }
        final JSONObject page = new JSONObject();
        page.put("page", JSON.parse(pageJson));
        page.put("structure", JSON.parse(jsonObject.getString("dataStructure")));
        return page;
    }
}
