/*
 * Looks up messages through a statically held MessageSource that setMessageSource must install;
 * until then every lookup returns the code unchanged.
 */
package net.evnerix.platform.framework.common;

import java.util.Locale;

import org.springframework.context.MessageSource;
import org.springframework.context.i18n.LocaleContextHolder;

/**
 * 国际化信息：按当前请求的语言，从系统的 MessageSource 中取信息；没有对应的信息时返回信息代码本身
 */
public abstract class I18nSupport {

    private static MessageSource messageSource;

    public static void setMessageSource(MessageSource source) {
        messageSource = source;
    }

    public static String getMessage(String code, Object... args) {
        return getMessage(code, LocaleContextHolder.getLocale(), args);
    }

    public static String getMessage(String code, Locale locale, Object... args) {
        if (messageSource == null) {
            return code;
        }
        // The code doubles as the default message, so an unknown key yields the key itself; a null
        // locale falls back to the current thread's locale from LocaleContextHolder.
        return messageSource.getMessage(code, args, code, locale == null ? LocaleContextHolder.getLocale() : locale);
    }
}
