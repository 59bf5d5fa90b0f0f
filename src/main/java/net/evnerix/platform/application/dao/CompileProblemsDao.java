/*
 * Queries and deletes compile problem records by application id, optionally narrowed to one
 * relation id, with paging when listing.
 */
package net.evnerix.platform.application.dao;

import com.centit.framework.jdbc.dao.BaseDaoImpl;
import com.centit.support.database.utils.PageDesc;

import java.util.List;
import java.util.Map;

import net.evnerix.platform.application.po.CompileProblems;

import org.springframework.stereotype.Repository;

@Repository
public class CompileProblemsDao extends BaseDaoImpl<CompileProblems, String> {
    /**
     * Map.of rejects null values, so a null applicationId or relationId throws
     * NullPointerException before any query runs.
     */
    public List<CompileProblems> listByRelationId(String applicationId, String relationId, PageDesc pageDesc){
        return listObjectsByProperties(Map.of("applicationId",applicationId, "relationId",relationId),pageDesc);
    }
    public List<CompileProblems> listByApplicationId(String applicationId, PageDesc pageDesc){
        return listObjectsByProperties(Map.of("applicationId",applicationId),pageDesc);
    }
    public int deleteByRelationId(String applicationId, String relationId){
        // Deletes every problem that matches both ids and returns the int result of the base
        // delete.
        return deleteObjectsByProperties(Map.of("applicationId",applicationId, "relationId",relationId));
    }
}
