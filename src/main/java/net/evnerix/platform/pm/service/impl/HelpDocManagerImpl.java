/*
 * Stores help documents through HelpDocDao and mirrors every create, update, move and delete into
 * an Elasticsearch index for HelpDoc. For updates and moves, the record is reread from the
 * database before indexing. Documents form a tree through parentDocId, and siblings are ordered by
 * docOrder, which create, delete and move keep consistent through countChildrenDocs and
 * moveDocsOrder. Searches go only through the index. The AI helper then loads the stored file for
 * each hit.
 */
package net.evnerix.platform.pm.service.impl;

import com.alibaba.fastjson2.JSONArray;
import com.centit.search.service.Impl.ESIndexer;
import com.centit.search.service.Impl.ESSearcher;
import com.centit.search.service.IndexerSearcherFactory;
import com.centit.support.algorithm.CollectionsOpt;
import com.centit.support.algorithm.DatetimeOpt;
import com.centit.support.algorithm.StringBaseOpt;
import com.centit.support.algorithm.UuidOpt;
import com.centit.support.common.ObjectException;
import com.centit.support.common.TreeNode;
import com.centit.support.database.utils.PageDesc;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.evnerix.platform.config.ApplicationProperties;
import net.evnerix.platform.framework.common.I18nSupport;
import net.evnerix.platform.pm.dao.HelpDocDao;
import net.evnerix.platform.pm.po.HelpDoc;
import net.evnerix.platform.pm.service.HelpDocManager;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Strings;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
public class HelpDocManagerImpl implements HelpDocManager {
    @Autowired
    private HelpDocDao helpDocDao;
    @Autowired
    private ApplicationProperties applicationProperties;

    /**
     * An indexer or searcher is requested from the factory on every call, using the configured
     * Elasticsearch settings and the HelpDoc mapping.
     */
    public ESIndexer fetchIndexer() {
        return IndexerSearcherFactory.obtainIndexer(applicationProperties.getElasticSearch(), HelpDoc.class);
    }

    public ESSearcher fetchSearcher() {
        return IndexerSearcherFactory.obtainSearcher(applicationProperties.getElasticSearch(), HelpDoc.class);
    }

    @Override
    public JSONArray getDocTree(String applicationId) {
        List<HelpDoc> docsList = helpDocDao.listHelpDocsByApplication(applicationId);
        if (docsList == null || docsList.isEmpty()){
            return new JSONArray();
        }
        // Links a document under another when the parent's docId equals the child's parentDocId,
        // turning the flat per-application list into nested "children" arrays.
        List<TreeNode<HelpDoc>> docTree = CollectionsOpt.storedAsTree(docsList, (parent, child) -> Strings.CS.equals(parent.getDocId(), child.getParentDocId()));
        return CollectionsOpt.treeToJSONArray(docTree, "children");
    }

    @Override
    public HelpDoc getHelpDoc(String docId) {
        return helpDocDao.getHelpDoc(docId);
    }

    @Override
    public void createHelpDoc(HelpDoc helpDoc) {
        if (helpDoc.getDocId() == null) {
            helpDoc.setDocId(UuidOpt.getUuidAsString22());
        }
        // Appends the new document after its siblings: with 3 existing children, it gets order 4.
        // The count runs before the save, so the document does not count itself, and any
        // caller-supplied order is replaced.
        int brotherCounts = helpDocDao.countChildrenDocs(helpDoc.getApplicationId(), helpDoc.getParentDocId());
        helpDoc.setDocOrder(brotherCounts+1);
        helpDoc.setLastUpdateTime(DatetimeOpt.currentUtilDate());

        helpDocDao.saveHelpDoc(helpDoc);
        fetchIndexer().saveNewDocument(helpDoc);
    }

    @Override
    public void updateHelpDoc(HelpDoc helpDoc) {
        if (helpDoc.getDocId() == null) {
            throw new ObjectException(611, I18nSupport.getMessage("error.611.doc_id_required"));
        }
        helpDoc.setLastUpdateTime(DatetimeOpt.currentUtilDate());
        helpDocDao.updateHelpDoc(helpDoc);
        // Rereads the row so the index receives every stored field, not just the ones in the
        // request.
        HelpDoc fullDoc = helpDocDao.getHelpDoc(helpDoc.getDocId());
        fetchIndexer().mergeDocument(fullDoc);
    }

    @Override
    public void updateHelpDocContent(String docId, String docFile) {
        helpDocDao.updateHelpDocContent(docId, docFile);
        HelpDoc newDoc = helpDocDao.getHelpDoc(docId);
        fetchIndexer().mergeDocument(newDoc);
    }

    @Override
    public void deleteHelpDoc(HelpDoc doc) {
        if (doc == null) {
            throw new ObjectException(611, I18nSupport.getMessage("error.604.doc_not_found"));
        }
        // Refuses to delete a document that still has children, so no subtree loses its parent.
        int childDocCount = helpDocDao.countChildrenDocs(doc.getApplicationId(), doc.getDocId());
        if (childDocCount > 0) {
            throw new ObjectException(611, I18nSupport.getMessage("error.611.doc_has_children"));
        }
        // Sibling order under the same parent is adjusted from this document's current order
        // before its row and index entry are removed.
        helpDocDao.moveDocsOrder(doc.getApplicationId(), doc.getParentDocId(), doc.getDocOrder(), 10000000);
        helpDocDao.deleteHelpDoc(doc.getDocId());
        fetchIndexer().deleteDocument(doc.getDocId());
    }

    @Override
    public void moveHelpDoc(HelpDoc doc, String newParentDocId, Integer newOrder) {
        if (doc == null) {
            throw new ObjectException(611, I18nSupport.getMessage("error.604.doc_not_found"));
        }
        String oldParentDocId = doc.getParentDocId();
        // Unboxing requires the document to have a non-null docOrder.
        int oldOrder = doc.getDocOrder();
        // Null and blank parent ids count as the same root: an old null and a new "" differ by
        // Strings.CS.equals, but both are blank, so the same-parent branch runs.
        if (!Strings.CS.equals(oldParentDocId, newParentDocId)
                && (!StringUtils.isBlank(newParentDocId) || !StringUtils.isBlank(oldParentDocId))) {
            // 不同父节点间移动
            helpDocDao.moveDocsOrder(doc.getApplicationId(), oldParentDocId, oldOrder, 10000000); // 原父节点内部重新排序
            // The new parent's siblings are adjusted for the incoming order first. updateDocParent
            // then writes the parent and order together.
            helpDocDao.moveDocsOrder(doc.getApplicationId(), newParentDocId, 10000000, newOrder); // 新父节点内部重新排序
            helpDocDao.updateDocParent(doc.getDocId(), newParentDocId, newOrder);
        } else {
            // 同一个父节点下排序变化
            helpDocDao.moveDocsOrder(doc.getApplicationId(), oldParentDocId, oldOrder, newOrder);
            helpDocDao.updateDocOrder(doc.getDocId(), newOrder);
        }
        HelpDoc fullDoc = helpDocDao.getHelpDoc(doc.getDocId());
        fetchIndexer().mergeDocument(fullDoc);
    }

    @Override
    public List<Map<String, Object>> fullSearch(Map<String, Object> filterQuery, String keyWord, PageDesc pageDesc) {
        // 使用关键词进行全文搜索
        var search = fetchSearcher().search(filterQuery, keyWord, pageDesc.getPageNo(), pageDesc.getPageSize());
        return search.getRight();
    }

    @Override
    public List<String> fullSearchHelp4Ai(String questionDesc) {
        // Limited to applicationId "evnerix" and the top 3 hits. Each hit's docId is used to load
        // the stored doc file.
        List<Map<String, Object>> listDoc = fullSearch( Map.of("applicationId", "evnerix"), questionDesc, new PageDesc(1, 3));
        List<String> docs = new ArrayList<>();
        for (Map<String,Object> item:listDoc){
            // Hits whose stored file is blank are skipped, so fewer than three files may come
            // back.
            String docFile = helpDocDao.getHelpDocFile(StringBaseOpt.castObjectToString(item.get("docId")));
            if(StringUtils.isNotBlank(docFile)){
                docs.add(docFile);
            }
        }
        return docs;
    }
}
