/*
 * Stores push devices keyed by JSONObject and lists a user's devices active since a given time.
 * Each save first stamps the last activity time with the current date and then merges, inserting
 * or updating the record.
 */
package net.evnerix.platform.im.dao;

import com.alibaba.fastjson2.JSONObject;
import com.centit.framework.jdbc.dao.BaseDaoImpl;
import com.centit.support.algorithm.CollectionsOpt;
import com.centit.support.algorithm.DatetimeOpt;

import java.util.Date;
import java.util.List;

import net.evnerix.platform.im.po.MsgPushDevice;

import org.springframework.stereotype.Repository;

@Repository("msgPushDeviceDao")
public class MsgPushDeviceDao extends BaseDaoImpl<MsgPushDevice, JSONObject> {

    public void saveMsgPushDevice(MsgPushDevice msgPushDevice) {
        msgPushDevice.setLastActivityTime(DatetimeOpt.currentUtilDate());
        super.mergeObject(msgPushDevice);
    }

    /**
     *  列出一段时间内登录过得设备
     * @param userCode 用户代码
     * @param lastActivityTime 最后的活动时间
     * @return 列出一段时间内登录过得设备
     */
    public List<MsgPushDevice> listUserActivityDevice(String userCode, Date lastActivityTime){
        // The "_ge" suffix on lastActivityTime requests devices whose last activity is at or after
        // the given time.
        return listObjectsByProperties(
            CollectionsOpt.createHashMap("userCode", userCode,
                "lastActivityTime_ge", lastActivityTime));
    }

}
