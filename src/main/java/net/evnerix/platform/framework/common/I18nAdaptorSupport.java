/*
 * Resolves a message code to text from the i18n.adaptor resource bundle and fills placeholders
 * with MessageFormat. If the bundle or the key is missing, it returns the code itself.
 */
package net.evnerix.platform.framework.common;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class I18nAdaptorSupport {
    private static final String BUNDLE_NAME = "i18n.adaptor";

    public static String getMessage(String code, Object... args) {
        return getMessage(code, Locale.getDefault(), args);
    }

    public static String getMessage(String code, Locale locale, Object... args) {
        try {
            ResourceBundle bundle = ResourceBundle.getBundle(BUNDLE_NAME, locale);
            String pattern = bundle.getString(code);
            // With no arguments the raw pattern is returned, so quote escapes such as '' stay
            // unprocessed.
            if (args == null || args.length == 0) {
                return pattern;
            }
            return new MessageFormat(pattern, locale).format(args);
        } catch (MissingResourceException e) {
            return code;
        }
    }
}
