package com.lorvafen.airmobility.client.android.utils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RegexUtils {


    //region matches
    /**
     * Returns true if string matches pattern.  Unlike <code>java.lang.String.matches()</code>, the pattern does
     * not have to match the entire string.  In this case, it is equivalent to calling <code>Matcher.find()</code>.
     *
     * @param  string  string to test
     * @param  pattern regular expression pattern
     * @return true if string matches pattern
     */

    public static boolean matches(String string, String pattern) {
        // The pattern is compiled on every call, and an invalid one throws PatternSyntaxException.
        // Example: ("abc123", "\d+") is true; anchor with ^ and $ for a whole-string match.
        Pattern patternObject = Pattern.compile(pattern);
        Matcher matcherObject = patternObject.matcher(string);

        return matcherObject.find();
    }
    //endregion

}
