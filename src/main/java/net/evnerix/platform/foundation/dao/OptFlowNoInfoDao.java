/*
 * Hands out sequence numbers per owner and code category from table F_OPT_FLOW_NO_INFO. One
 * statement inserts the row or increments its CUR_NO, and a second statement reads the value back.
 */
package net.evnerix.platform.foundation.dao;

import com.centit.framework.jdbc.dao.BaseDaoImpl;
import com.centit.framework.jdbc.dao.DatabaseOptUtils;
import com.centit.support.algorithm.NumberBaseOpt;

import java.util.Map;

import net.evnerix.platform.foundation.po.OptFlowNoInfo;

import org.springframework.stereotype.Repository;

@Repository
public class OptFlowNoInfoDao extends BaseDaoImpl<OptFlowNoInfo, Map<String, Object>> {

    /**
     * 取下一个流水号：没有记录时从 1 开始，并发取号由数据库行锁排队
     */
    public long nextFlowNo(String ownerCode, String codeCode) {
        // Upsert on the composite key: the first call for a pair inserts CUR_NO 1 and each later
        // call adds 1, so three calls return 1, 2 and 3.
        DatabaseOptUtils.doExecuteSql(this, "insert into F_OPT_FLOW_NO_INFO (OWNER_CODE, CODE_CODE, CUR_NO, LAST_CODE_DATE)"
            + " values (?, ?, 1, now()) on duplicate key update CUR_NO = CUR_NO + 1, LAST_CODE_DATE = now()",
            new Object[]{ownerCode, codeCode});
        return NumberBaseOpt.castObjectToLong(DatabaseOptUtils.getScalarObjectQuery(this,
            "select CUR_NO from F_OPT_FLOW_NO_INFO where OWNER_CODE = ? and CODE_CODE = ?",
            new Object[]{ownerCode, codeCode}), 1L);
    }
}
