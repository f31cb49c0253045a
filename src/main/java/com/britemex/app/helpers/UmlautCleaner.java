package com.britemex.app.helpers;

/**
 * Replaces German umlauts and ß for file names, e.g. "Grüße" gives "Gruesse".
 */
public class UmlautCleaner {

    private static final String[][] REPLACEMENTS = {
            {"ä", "ae"}, {"ö", "oe"}, {"ü", "ue"}, {"Ä", "Ae"}, {"Ö", "Oe"}, {"Ü", "Ue"}, {"ß", "ss"}
    };

    public static String replaceUmlaute(String text) {
        for (String[] replacement : REPLACEMENTS) {
            text = text.replace(replacement[0], replacement[1]);
        }
        return text;
    }
}
