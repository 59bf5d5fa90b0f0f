/*
 * Data access for dictionary entries, each keyed by the pair catalogCode and dataCode packed into
 * a JSONObject id. mergeDictionaries reconciles a catalog's stored entries with a new list. It
 * compares the two lists on dataCode, then issues deletes, inserts and updates.
 */
package net.evnerix.platform.resource.dao;

import com.alibaba.fastjson2.JSONObject;
import com.centit.framework.jdbc.dao.BaseDaoImpl;
import com.centit.support.algorithm.CollectionsOpt;

import java.util.Comparator;
import java.util.List;

import net.evnerix.platform.resource.po.DataDictionary;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.commons.lang3.tuple.Triple;
import org.springframework.stereotype.Repository;

@Repository("dataDictionaryDao")
public class DataDictionaryDao extends BaseDaoImpl<DataDictionary, JSONObject> {
    public DataDictionary getDataDictionary(String catalogCode, String dataCode) {
        return getObjectById(CollectionsOpt.createHashMap("catalogCode", catalogCode, "dataCode", dataCode));
    }

    public void updateDictionary(DataDictionary dataDictionary) {
        updateObject(dataDictionary);
    }

    public List<DataDictionary> listDataDictionary(String catalogCode) {
        return listObjectsByProperties(CollectionsOpt.createHashMap("catalogCode", catalogCode));
    }

    public void mergeDictionaries(String catalogCode, List<DataDictionary> newDictionaries) {
        List<DataDictionary> oldData = listDataDictionary(catalogCode);

        // Entries are matched only by dataCode, so two entries with the same code count as the
        // same one whatever their other fields hold.
        Triple<List<DataDictionary>, List<Pair<DataDictionary, DataDictionary>>, List<DataDictionary>> dbOptList =
            CollectionsOpt.compareTwoList(oldData, newDictionaries, Comparator.comparing(DataDictionary::getDataCode));

        // The triple's right list is deleted, its left list is inserted and each middle pair is
        // updated from its right element, in that order. A null part of the triple is skipped.
        if (dbOptList.getRight() != null) {
            for (DataDictionary dp : dbOptList.getRight()) {
                deleteObject(dp);
            }
        }
        if (dbOptList.getLeft() != null) {
            for (DataDictionary dp : dbOptList.getLeft()) {
                saveNewObject(dp);
            }
        }
        if (null != dbOptList.getMiddle()) {
            for (Pair<DataDictionary, DataDictionary> updateDp : dbOptList.getMiddle()) {
                DataDictionary newD = updateDp.getRight();
                updateDictionary(newD);
            }
        }
    }
}
