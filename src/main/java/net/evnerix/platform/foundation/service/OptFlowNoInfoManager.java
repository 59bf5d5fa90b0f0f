package net.evnerix.platform.foundation.service;

/**
 * 流水号管理
 */
public interface OptFlowNoInfoManager {

    /** 所属对象 ownerCode 下编码类别 codeCode 的下一个流水号 */
    Long assignNextLsh(String ownerCode, String codeCode);
}
