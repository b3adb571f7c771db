package com.elvofen.elvofen;

public class TextUtils {

    /**
     * Upper-cases the first letter of each word and lower-cases the rest, so "female" gives
     * "Female".
     */
    public static String toTitleCase(String text) {
        StringBuilder result = new StringBuilder(text.length());
        boolean wordStart = true;

        for (char c : text.toCharArray()) {
            result.append(wordStart ? Character.toUpperCase(c) : Character.toLowerCase(c));
            wordStart = Character.isWhitespace(c);
        }
        return result.toString();
    }
}
