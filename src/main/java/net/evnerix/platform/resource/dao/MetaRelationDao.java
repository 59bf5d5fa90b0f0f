/*
 * Data access for table relations, with one lookup by parent table, child table and relation name.
 * Map.of rejects nulls, so any null argument throws NullPointerException.
 */
package net.evnerix.platform.resource.dao;

import com.centit.framework.jdbc.dao.BaseDaoImpl;

import java.util.Map;

import net.evnerix.platform.resource.po.MetaRelation;

import org.springframework.stereotype.Repository;

@Repository("metaRelationDao")
public class MetaRelationDao extends BaseDaoImpl<MetaRelation, String> {

    public MetaRelation getRelationByName(String parentTableId, String childTableId, String relationName){
        return getObjectByProperties(Map.of("parentTableId", parentTableId, "childTableId", childTableId,
            "relationName",relationName));
    }
}
