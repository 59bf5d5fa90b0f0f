package net.evnerix.platform.resource.utils;

import com.centit.support.algorithm.DatetimeOpt;
import com.centit.support.algorithm.StringBaseOpt;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;
import java.util.regex.Pattern;

/**
 * 数据校验：校验规则的表达式除了变量运算外还可以调用 extraFunc 中的函数
 */
public class DataCheckResult {

    /**
     * 校验用的函数：match(值, 正则)、length(值)、isEmail(值)、isMobile(值)、isIdCard(值)、isDate(值)
     */
    public static final Map<String, Function<Object[], Object>> extraFunc = new HashMap<>();

    static {
        extraFunc.put("match", args -> args.length > 1 && args[0] != null && args[1] != null
            && Pattern.matches(StringBaseOpt.castObjectToString(args[1]), StringBaseOpt.castObjectToString(args[0])));
        extraFunc.put("length", args -> args.length == 0 || args[0] == null ? 0
            : StringBaseOpt.castObjectToString(args[0]).length());
        extraFunc.put("isEmail", args -> matches(args, "[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+"));
        extraFunc.put("isMobile", args -> matches(args, "1[3-9]\\d{9}"));
        extraFunc.put("isIdCard", args -> matches(args, "\\d{17}[\\dXx]") && idCardCheckDigit(args[0].toString()));
        extraFunc.put("isDate", args -> args.length > 0 && args[0] != null
            && DatetimeOpt.smartPraseDate(StringBaseOpt.castObjectToString(args[0])) != null);
    }

    private static boolean matches(Object[] args, String regex) {
        return args.length > 0 && args[0] != null && Pattern.matches(regex, StringBaseOpt.castObjectToString(args[0]));
    }

    /** 18 位身份证号的最后一位是前 17 位按 GB 11643 加权求和的校验码 */
    private static boolean idCardCheckDigit(String idCard) {
        int[] weights = {7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2};
        int sum = 0;
        for (int i = 0; i < 17; i++) {
            sum += (idCard.charAt(i) - '0') * weights[i];
        }
        return "10X98765432".charAt(sum % 11) == Character.toUpperCase(idCard.charAt(17));
    }
}
