/*
 * Stand-in for com.centit.support.compiler.Lexer (outside library, not served by any registry):
 * splits a text into words: runs of letters, digits and underscores, quoted strings and single
 * other characters; blanks separate words, and the end gives "".
 */
package com.centit.support.compiler;

public class Lexer {

    private final String text;
    private int pos;

    public Lexer(String text) {
        this.text = text == null ? "" : text;
    }

    public String getAWord() {
        while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) {
            pos++;
        }
        if (pos >= text.length()) {
            return "";
        }
        int start = pos;
        char c = text.charAt(pos++);
        if (c == '\'' || c == '"') {
            while (pos < text.length() && text.charAt(pos++) != c) {
                // up to the closing quote
            }
        } else if (Character.isLetterOrDigit(c) || c == '_') {
            while (pos < text.length() && (Character.isLetterOrDigit(text.charAt(pos)) || text.charAt(pos) == '_')) {
                pos++;
            }
        }
        return text.substring(start, pos);
    }
}
