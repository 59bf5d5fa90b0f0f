/*
 * Queries and maintains draft pages in f_page_draft, using the same listing, SOURCE_ID back-fill,
 * recycle-bin and {page, structure} JSON readers as the published-definition DAO. It adds two
 * scalar lookups: one finds which application owns a draft, and the other finds an existing draft
 * that corresponds to an incoming page. The matching lookup relies on SOURCE_ID, so drafts whose
 * SOURCE_ID was back-filled by updateSourceId or updateSourceIdByModule can be matched by source,
 * while the others can only be matched by name. The list queries and the property filter both
 * exclude drafts flagged as deleted.
 */
package net.evnerix.platform.page.dao;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONObject;
import com.centit.framework.jdbc.dao.BaseDaoImpl;
import com.centit.framework.jdbc.dao.DatabaseOptUtils;
import com.centit.support.algorithm.CollectionsOpt;
import com.centit.support.algorithm.DatetimeOpt;
import com.centit.support.algorithm.StringBaseOpt;
import com.centit.support.database.jsonmaptable.GeneralJsonObjectDao;
import com.centit.support.database.metadata.TableField;
import com.centit.support.database.orm.JpaMetadata;

import java.util.List;

import net.evnerix.platform.page.po.PageDraft;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.springframework.stereotype.Repository;

@Repository("pageDraftDao")
public class PageDraftDao extends BaseDaoImpl<PageDraft, String> {

    public List<PageDraft> listPageWithDefByApplicationId(final String applicationId) {

        // The select columns come from PageDraft's mapping; only the SQL text, the left of the
        // pair, is executed, with the application ID bound to the single placeholder.
        final Pair<String, TableField[]> querySql =
                GeneralJsonObjectDao.buildSelectSqlWithFields(JpaMetadata.fetchTableMapInfo(PageDraft.class), null,
                        false, "APPLICATION_ID = ? and is_deleted = 'F' ", false, null);

        return listObjectsBySql(querySql.getLeft(), new Object[]{applicationId});
    }

    public List<PageDraft> listPageWithDefByModuleId(final String moduleId) {
        final Pair<String, TableField[]> querySql =
                GeneralJsonObjectDao.buildSelectSqlWithFields(JpaMetadata.fetchTableMapInfo(PageDraft.class), null,
                        false, "MODULE_ID = ? and is_deleted = 'F' ", false, null);

        return listObjectsBySql(querySql.getLeft(), new Object[]{moduleId});
    }

    /**
     * The filter goes through entity properties, so the framework maps deleted=false rather than
     * the SQL spelling out 'F'.
     */
    public List<PageDraft> listPagesByModuleId(String moduleId) {
        return listObjectsByProperties(CollectionsOpt.createHashMap("moduleId", moduleId, "deleted", false));
    }

    /**
     * Only drafts with a null SOURCE_ID are changed, so existing source links are kept and a
     * second call is a no-op; after it runs, every draft in the application has a SOURCE_ID that
     * findSimilarPage can match.
     */
    public void updateSourceId(final String applicationId) {
        DatabaseOptUtils.doExecuteSql(this,
                "update f_page_draft set SOURCE_ID = page_id where APPLICATION_ID = ? and SOURCE_ID is null",
                new Object[]{applicationId});
    }

    public void updateSourceIdByModule(String moduleId) {
        DatabaseOptUtils.doExecuteSql(this,
                "update f_page_draft set SOURCE_ID = page_id where module_ID = ? and SOURCE_ID is null",
                new Object[]{moduleId});
    }

    /**
     * Matching runs in two stages: first by source within the application, then by name. For
     * example, with sourceId S1, a draft in the same application carrying SOURCE_ID S1 is returned
     * whatever its module or name. Only when that lookup gives a blank result does the method fall
     * back to the name match.
     */
    public String findSimilarPage(final String applicationId, String moduleId, String sourceId, String pageName) {
        String pageId = StringBaseOpt.castObjectToString(DatabaseOptUtils.getScalarObjectQuery(this,
                "select page_id from f_page_draft where APPLICATION_ID = ? and SOURCE_ID = ?",
                new Object[]{applicationId, sourceId}));
        if (StringUtils.isNotBlank(pageId)) {
            return pageId;
        }

        // The fallback looks only at drafts in the same application and module that have never
        // been given a SOURCE_ID, so a draft already linked to another source is never matched by
        // name alone.
        return StringBaseOpt.castObjectToString(DatabaseOptUtils.getScalarObjectQuery(this,
                "select page_id from f_page_draft where APPLICATION_ID = ?  and module_ID = ? and SOURCE_ID is null and page_Name = ?",
                new Object[]{applicationId, moduleId, pageName}));
    }

    /**
     * Returns the owning application as a string, read straight from the draft row by page ID.
     */
    public String findApplicationId(String pageId) {
        return StringBaseOpt.castObjectToString(DatabaseOptUtils.getScalarObjectQuery(this,
                "select APPLICATION_ID from f_page_draft where page_id = ?",
                new Object[]{pageId}));
    }

    /**
     * Soft delete: the draft stays in the table but drops out of the is_deleted = 'F' listings;
     * publish_time is restamped with the current time.
     */
    public void moveToRecycleBin(String pageId) {
        DatabaseOptUtils.doExecuteSql(this,
                "update f_page_draft set IS_DELETED = 'T', publish_time = ?  where page_id = ?",
                new Object[]{DatetimeOpt.currentUtilDate(), pageId});
    }

    public void recoverFromRecycleBin(String pageId) {
        DatabaseOptUtils.doExecuteSql(this,
                "update f_page_draft set IS_DELETED = 'F', publish_time = ?  where page_id = ?",
                new Object[]{DatetimeOpt.currentUtilDate(), pageId});
    }

    public JSONObject getPcPageDefJson(final String pageId) {
        final JSONObject jsonObject = DatabaseOptUtils.getObjectBySqlAsJson(this,
                "select PAGE_DEFINITION, DATA_STRUCTURE from f_page_draft where page_id = ?",
                new Object[]{pageId}
        );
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
                "select PAGE_DEFINITION, APP_PAGE_DEFINITION, DATA_STRUCTURE from f_page_draft where page_id = ?",
                new Object[]{pageId}
        );
        // When no draft matches the ID, the method returns null.
        if (jsonObject == null) {
            return null;
        }
        // A blank app definition (null, empty or whitespace) falls back to the PC definition,
        // while the data structure comes from the same row either way.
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
