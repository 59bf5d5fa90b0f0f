package net.evnerix.platform.foundation.dao;

import com.centit.framework.jdbc.dao.BaseDaoImpl;

import java.util.Map;

import net.evnerix.platform.foundation.po.SystemNotice;

import org.springframework.stereotype.Repository;

/**
 * 系统通知，主键为 noticeId + userCode
 */
@Repository
public class SystemNoticeDao extends BaseDaoImpl<SystemNotice, Map<String, String>> {
}
