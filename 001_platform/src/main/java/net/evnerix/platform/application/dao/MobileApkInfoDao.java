package net.evnerix.platform.application.dao;

import com.centit.framework.jdbc.dao.BaseDaoImpl;
import com.centit.support.database.utils.PageDesc;

import java.util.List;
import java.util.Map;

import net.evnerix.platform.application.po.MobileApkInfo;

import org.springframework.stereotype.Repository;

@Repository
public class MobileApkInfoDao extends BaseDaoImpl<MobileApkInfo, String> {

    /**
     * Map.of throws NullPointerException on a null applicationId. Results are paged through
     * pageDesc.
     */
    public List<MobileApkInfo> listByApplicationId(String applicationId, PageDesc pageDesc){
        return listObjectsByProperties(Map.of("applicationId", applicationId), pageDesc);
    }
}
