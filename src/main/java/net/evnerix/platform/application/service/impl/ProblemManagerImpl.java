/*
 * Transactional service over CompileProblemsDao that records compile problems and lists, fetches
 * or deletes them by application ID and relation ID.
 */
package net.evnerix.platform.application.service.impl;

import com.centit.support.algorithm.DatetimeOpt;
import com.centit.support.database.utils.PageDesc;

import java.util.List;

import net.evnerix.platform.application.dao.CompileProblemsDao;
import net.evnerix.platform.application.po.CompileProblems;
import net.evnerix.platform.application.service.ProblemManager;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
public class ProblemManagerImpl implements ProblemManager {

    @Autowired
    private CompileProblemsDao compileProblemsDao;

    @Override
    public CompileProblems createProblem(CompileProblems problem) {
        // The check time is set from the server clock when the problem is saved, replacing any
        // value the caller sent.
        problem.setCheckTime(DatetimeOpt.currentUtilDate());
        compileProblemsDao.saveNewObject(problem);
        return problem;
    }

    @Override
    public List<CompileProblems> listByRelationId(String applicationId, String relationId, PageDesc pageDesc) {
        // Scoped to one application, with paging passed through pageDesc.
        return compileProblemsDao.listByRelationId(applicationId, relationId, pageDesc);
    }

    @Override
    public List<CompileProblems> listByApplicationId(String applicationId, PageDesc pageDesc) {
        return compileProblemsDao.listByApplicationId(applicationId, pageDesc);
    }

    @Override
    public CompileProblems getProblemById(String problemId) {
        return compileProblemsDao.getObjectById(problemId);
    }

    @Override
    public int deleteByRelationId(String applicationId, String relationId) {
        // Deletes every problem for the application and relation pair and returns the DAO's int
        // result unchanged.
        return compileProblemsDao.deleteByRelationId(applicationId, relationId);
    }
}
