/*
 * Static input format checks; isCellPhoneNumber tests the whole string against a precompiled
 * pattern and returns false for null.
 */
package net.evnerix.platform.framework.utils;

import java.util.regex.Pattern;

/**
 * 数据格式校验
 */
public abstract class DataValidateUtils {

    private static final Pattern CELL_PHONE = Pattern.compile("^1[3-9]\\d{9}$");

    /**
     * 中国大陆手机号码：1 开头，第二位 3-9，共 11 位数字
     */
    public static boolean isCellPhoneNumber(String phone) {
        return phone != null && CELL_PHONE.matcher(phone).matches();
    }
}
