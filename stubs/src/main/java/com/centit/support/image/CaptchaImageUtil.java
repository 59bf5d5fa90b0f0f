/*
 * Stand-in for com.centit.support.image.CaptchaImageUtil (outside library, not served by any
 * registry): random check codes and their image, drawn with java.awt.
 */
package com.centit.support.image;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.awt.image.RenderedImage;
import java.security.SecureRandom;

public abstract class CaptchaImageUtil {

    private static final SecureRandom RANDOM = new SecureRandom();
    /** Letters and digits that are not easily mistaken for one another. */
    private static final String CODE_CHARS = "23456789ABCDEFGHJKLMNPQRSTUVWXYZ";

    public static String getRandomString() {
        return getRandomString(4);
    }

    public static String getRandomString(int length) {
        StringBuilder sb = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            sb.append(CODE_CHARS.charAt(RANDOM.nextInt(CODE_CHARS.length())));
        }
        return sb.toString();
    }

    public static String getRandomNumber(int length) {
        StringBuilder sb = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            sb.append(RANDOM.nextInt(10));
        }
        return sb.toString();
    }

    /** Case-insensitive; a missing code never matches. */
    public static boolean checkcodeMatch(String sessionCode, String requestCode) {
        return sessionCode != null && requestCode != null && !sessionCode.isBlank()
            && sessionCode.trim().equalsIgnoreCase(requestCode.trim());
    }

    public static RenderedImage generateCaptchaImage(String code) {
        int width = 20 + code.length() * 18;
        int height = 36;
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setColor(new Color(240, 240, 240));
        g.fillRect(0, 0, width, height);
        for (int i = 0; i < 6; i++) {
            g.setColor(new Color(RANDOM.nextInt(200), RANDOM.nextInt(200), RANDOM.nextInt(200)));
            g.drawLine(RANDOM.nextInt(width), RANDOM.nextInt(height), RANDOM.nextInt(width), RANDOM.nextInt(height));
        }
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 24));
        for (int i = 0; i < code.length(); i++) {
            g.setColor(new Color(RANDOM.nextInt(120), RANDOM.nextInt(120), RANDOM.nextInt(120)));
            g.drawString(String.valueOf(code.charAt(i)), 10 + i * 18, 27 + RANDOM.nextInt(5) - 2);
        }
        g.dispose();
        return image;
    }
}
