package com.netease.sloth.kernel.common.regex;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MatcherUtils {

    /**
     * The given group of every match of the regex in the text, in order.
     */
    public static List<String> match(String text, String regex, int group) {
        List<String> result = new ArrayList<>();
        // The regex is compiled on every call. Group 0 is the whole match. A group that does not
        // take part in a match adds null, and a group number the regex lacks throws.
        Matcher matcher = Pattern.compile(regex).matcher(text);
        while (matcher.find()) {
            result.add(matcher.group(group));
        }
        return result;
    }
}
