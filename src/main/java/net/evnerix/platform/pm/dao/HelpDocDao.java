/*
 * Stores and maintains help documents arranged as a tree per application, where each document has
 * a parent and a position (doc_order) among its siblings. Simple saves and lookups go through the
 * base DAO, while counting, reordering and reparenting run SQL directly against f_help_doc. A
 * blank parent id always means the top-level documents of the given application.
 */
package net.evnerix.platform.pm.dao;

import com.centit.framework.jdbc.dao.BaseDaoImpl;
import com.centit.framework.jdbc.dao.DatabaseOptUtils;
import com.centit.support.algorithm.CollectionsOpt;
import com.centit.support.algorithm.NumberBaseOpt;
import com.centit.support.algorithm.StringBaseOpt;

import java.util.List;

import net.evnerix.platform.pm.po.HelpDoc;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Repository;

@Repository("helpDocDao")
public class HelpDocDao extends BaseDaoImpl<HelpDoc, String> {
    public void saveHelpDoc(HelpDoc helpDoc){
        super.saveNewObject(helpDoc);
    }

    public void updateHelpDoc(HelpDoc helpDoc){
        // Only these four columns are written, so the doc file, parent and order stay unchanged
        // here.
        super.updateObject(new String[]{"docTitle","openEdit","lastUpdator", "lastUpdateTime"}, helpDoc);
    }

    public void updateHelpDocContent(String docId, String docFile){
        HelpDoc helpDoc = super.getObjectById(docId);
        // A missing document is silently ignored rather than raising an error.
        if(helpDoc == null)
            return;
        helpDoc.setDocFile(docFile);
        super.updateObject(new String[]{"docFile"}, helpDoc);
    }

    public void deleteHelpDoc(String docId){
        super.deleteObjectById(docId);
    }

    public HelpDoc getHelpDoc(String docId){
        return super.getObjectById(docId);
    }

    /**
     * Reads just the doc_file column, so the full entity is not loaded.
     */
    public String getHelpDocFile(String docId){
        return StringBaseOpt.castObjectToString(
            DatabaseOptUtils.getScalarObjectQuery(this,
                    "select doc_file from f_help_doc where doc_id = ?", new Object[]{docId}));
    }

    public List<HelpDoc> listHelpDocsByApplication(String applicationId) {
        return super.listObjectsByProperties(CollectionsOpt.createHashMap("applicationId",applicationId));
    }

    public int countChildrenDocs(String applicationId,String parentDocId) {
        // A blank parent counts the application's root documents; otherwise only the parent id
        // filters, and applicationId is unused. A null count result becomes 0.
        if(StringUtils.isBlank(parentDocId))
            return NumberBaseOpt.castObjectToInteger(DatabaseOptUtils.getScalarObjectQuery(this,
                            "select count(*) as docSum from f_help_doc where APPLICATION_ID = ? and PARENT_DOC_ID is null",
                            new Object[]{applicationId}),0);
        else
            return NumberBaseOpt.castObjectToInteger( DatabaseOptUtils.getScalarObjectQuery(this,
                            "select count(*) as docSum from f_help_doc where PARENT_DOC_ID = ?",
                            new Object[]{parentDocId}),0);
    }

    public void updateDocOrder(String docId,Integer newOrder){
        DatabaseOptUtils.doExecuteSql(this,
                "update f_help_doc set doc_order = ? where doc_id = ?",
                new Object[]{newOrder,docId});
    }

    /**
     * Shifts the siblings between two positions so a moved document can take endOrder; for example
     * start 2, end 5 turns orders 3, 4, 5 into 2, 3, 4, and start 5, end 2 turns 2, 3, 4 into 3,
     * 4, 5. Equal orders change nothing, and both must be non-null because they are unboxed. Call
     * this before updateDocOrder, since the moved document at its old order lies outside the
     * shifted range, but at its new order it would be shifted too.
     */
    public void moveDocsOrder(String applicationId,String parentDocId,
                              Integer  startOrder,Integer  endOrder){
        if( startOrder < endOrder){
            if(StringUtils.isBlank(parentDocId))
                DatabaseOptUtils.doExecuteSql(this,
                    "update f_help_doc set doc_order = doc_order -1  where APPLICATION_ID = ? and PARENT_DOC_ID is null and doc_order > ? and doc_order <= ?",
                    new Object[]{applicationId,startOrder,endOrder});
            else
                DatabaseOptUtils.doExecuteSql(this,
                    "update f_help_doc set doc_order = doc_order -1  where PARENT_DOC_ID = ? and doc_order > ? and doc_order <= ?",
                    new Object[]{parentDocId,startOrder,endOrder});
        }
        else if( startOrder > endOrder){
            if(StringUtils.isBlank(parentDocId))
                DatabaseOptUtils.doExecuteSql(this,
                    "update f_help_doc set doc_order = doc_order +1  where APPLICATION_ID = ? and PARENT_DOC_ID is null and doc_order >= ? and doc_order < ?",
                    new Object[]{applicationId,endOrder,startOrder});
            else
                DatabaseOptUtils.doExecuteSql(this,
                    "update f_help_doc set doc_order = doc_order +1  where PARENT_DOC_ID = ? and doc_order >= ? and doc_order < ?",
                    new Object[]{parentDocId,endOrder,startOrder});
        }
    }

    /**
     * Parent and order change in one statement; siblings under the old and new parents are not
     * renumbered.
     */
    public void updateDocParent(String docId,String newParentDocId,Integer docOrder){
        DatabaseOptUtils.doExecuteSql(this,
                "update f_help_doc set PARENT_DOC_ID = ?, doc_order = ? where doc_id = ?",
                new Object[]{newParentDocId,docOrder,docId});
    }

}
