/*
 * Stand-in for com.centit.support.image.ImageOpt (outside library, not served by any registry):
 * reads a colour given as a Color, an RGB number or a "#rrggbb" / "rrggbb" text.
 */
package com.centit.support.image;

import org.apache.commons.lang3.StringUtils;

import java.awt.Color;

public abstract class ImageOpt {

    public static Color castObjectToColor(Object obj, Color defaultColor) {
        if (obj instanceof Color color) {
            return color;
        }
        if (obj instanceof Number number) {
            return new Color(number.intValue());
        }
        String text = StringUtils.removeStart(StringUtils.trimToEmpty(obj == null ? null : obj.toString()), "#");
        try {
            return text.isEmpty() ? defaultColor : new Color(Integer.parseInt(text, 16));
        } catch (NumberFormatException e) {
            return defaultColor;
        }
    }
}
