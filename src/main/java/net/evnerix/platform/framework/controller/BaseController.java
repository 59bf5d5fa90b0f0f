/*
 * Base for controllers that gathers request parameters into a plain map, resolves localized
 * messages with the locale taken from the request, and turns exceptions escaping a handler method
 * into ResponseData bodies. Spring picks the closest matching handler, so an ObjectException keeps
 * its own code and data while any other exception is reported with code 500.
 */
package net.evnerix.platform.framework.controller;

import com.centit.support.common.ObjectException;

import jakarta.servlet.http.HttpServletRequest;

import java.util.HashMap;
import java.util.Map;

import net.evnerix.platform.framework.common.I18nSupport;
import net.evnerix.platform.framework.common.ResponseData;
import net.evnerix.platform.framework.common.WebOptUtils;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * Controller 的基类：收集请求参数、国际化信息，并把异常转换为 ResponseData 返回
 */
public abstract class BaseController {

    /**
     * Created per instance from getClass(), so log lines carry the concrete subclass name rather
     * than this base class.
     */
    protected Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * 收集请求中的参数，空值参数不收集；只有一个值的参数为字符串，多个值的参数为字符串数组
     */
    public static Map<String, Object> collectRequestParameters(HttpServletRequest request) {
        Map<String, Object> params = new HashMap<>();
        for (Map.Entry<String, String[]> ent : request.getParameterMap().entrySet()) {
            String[] values = ent.getValue();
            // A name with no values at all is skipped entirely.
            if (values == null || values.length == 0) {
                continue;
            }
            // A single value is stored as a String only when it is not blank, while two or more
            // values keep the whole array, blanks included; for example a=1&a=2&b=&c=x yields
            // {a:[1,2], c:"x"}.
            if (values.length == 1) {
                if (StringUtils.isNotBlank(values[0])) {
                    params.put(ent.getKey(), values[0]);
                }
            } else {
                params.put(ent.getKey(), values);
            }
        }
        return params;
    }

    protected String getI18nMessage(String msgKey, HttpServletRequest request, Object... args) {
        return I18nSupport.getMessage(msgKey, WebOptUtils.getCurrentLocale(request), args);
    }

    /**
     * 业务异常，以异常中的错误代码返回
     */
    @ExceptionHandler(ObjectException.class)
    @ResponseBody
    public ResponseData handleObjectException(ObjectException ex) {
        logger.warn("{}: {}", ex.getExceptionCode(), ex.getMessage());
        return ResponseData.makeErrorMessageWithData(ex.getObjectData(), ex.getExceptionCode(), ex.getMessage());
    }

    @ExceptionHandler(Exception.class)
    @ResponseBody
    public ResponseData handleException(Exception ex) {
        logger.error(ex.getMessage(), ex);
        return ResponseData.makeErrorMessage(500, ObjectException.extortExceptionMessage(ex));
    }
}
