/*
 * Orders strings for display and reduces them to search words. compare folds case and accents,
 * skips punctuation and spaces, can drop a leading "the " and can put digits after letters. clean
 * keeps only lowercase ASCII letters, digits and spaces, so the text splits into searchable words.
 */
package org.alreto.db.spi.simple;

import java.text.Normalizer;
import java.util.Arrays;
import java.util.Comparator;

class NormalizingComparator implements Comparator<String> {

    private static final String SEARCHTOKENS = "abcdefghijklmnopqrstuvwxyz0123456789 "; //non-token characters are ignored
    private final boolean stripthe;
    private final boolean numberslast;

    NormalizingComparator(boolean stripthe, boolean numberslast) {
        this.stripthe = stripthe;
        this.numberslast = numberslast;
    }

    /**
     * NFD splits an accented letter into its base letter and a combining mark, and only the base
     * letter passes the filter, so "Café Noir" becomes "cafe noir".
     */
    public static String clean(String s) {
        s = Normalizer.normalize(s.toLowerCase(), Normalizer.Form.NFD);
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (SEARCHTOKENS.indexOf(c)>=0) b.append(c);
        }
        return b.toString();
    }

    public int compare(String s1, String s2) {
        s1 = Normalizer.normalize(s1, Normalizer.Form.NFKD);
        s2 = Normalizer.normalize(s2, Normalizer.Form.NFKD);
        s1 = s1.trim().toLowerCase();
        s2 = s2.trim().toLowerCase();

        int i = 0, j = 0;
        char c1 = 0, c2 = 0;

        // This runs after trimming and lowercasing, so "  The Who" loses its article and compares
        // as "who".
        if (stripthe) {
            if (s1.startsWith("the ")) s1 = s1.substring(4);
            if (s2.startsWith("the ")) s2 = s2.substring(4);
        }
        while (i < s1.length() && j < s2.length()) {
            // Separators are skipped on either side.
            if (!Character.isLetterOrDigit(c1 = s1.charAt(i))) { i++; continue; }
            if (!Character.isLetterOrDigit(c2 = s2.charAt(j))) { j++; continue; }
            // With numberslast a digit sorts after any letter: '1' against 'a' returns 1, so
            // "1999" follows "abba".
            if (c1 < c2) return (numberslast && c1<='9' && c2>'9') ? 1 : -1;
            if (c2 < c1) return (numberslast && c2<='9' && c1>'9') ? -1 : 1;
            i++;
            j++;
        }
        //when one of the strings runs out, separators left at the end of either are ignored
        while (i < s1.length() && !Character.isLetterOrDigit(s1.charAt(i))) i++;
        while (j < s2.length() && !Character.isLetterOrDigit(s2.charAt(j))) j++;
        // The strings were equal up to where one ran out, so the shorter one sorts first, e.g.
        // "abc" before "abcd".
        if (i==s1.length()) {
            if (j==s2.length()) return 0;
            return -1;
        }
        return 1;
    }

    /**
     * Sorts the command-line arguments with both options on and prints each one quoted.
     */
    public static void main(String args[]) throws Exception {

        NormalizingComparator c = new NormalizingComparator(true, true);
        Arrays.sort(args, c);
        for (int i=0; i<args.length; i++) {
            System.out.println("\""+args[i]+"\"");
        }
    }
}
