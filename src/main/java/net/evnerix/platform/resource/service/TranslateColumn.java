package net.evnerix.platform.resource.service;

import com.centit.support.common.LeftRightPair;

/**
 * Turns a stored value into display text.
 */
public interface TranslateColumn {

    /**
     * 翻译数据的标签和描述
     *
     * @param value 数据的值
     * @return left 标签,right 描述
     */
    LeftRightPair<String, String> translateLabel(String value);

}
