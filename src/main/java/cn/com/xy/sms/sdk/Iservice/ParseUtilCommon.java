package cn.com.xy.sms.sdk.Iservice;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.text.StringEscapeUtils;

/**
 * Helpers shared by the template engine. Its package is also the one the parse units
 * (EmailScanner, ParseEmail&lt;unit&gt;) are loaded from.
 */
public class ParseUtilCommon {

    /**
     * 空值的存储文本
     */
    public static final String NULL = "NULL";

    /**
     * Joins repeated captures. It is used both as a regex and as a replacement, so it holds no
     * metacharacter of either.
     */
    public static final String spilt = ";";

    /**
     * 座位 e.g. 05车12A号, 3车厢15号
     */
    private static final Pattern TRAIN_SEAT_PAT = Pattern.compile("\\d+车厢?\\d+[A-Za-z]?号?");

    /**
     * A string of spaces counts as null here, as JSONToBeanTest checks for " ".
     */
    public static boolean isNull(String str) {
        return JSONToBean.isBlank(str);
    }

    public static void errorLog(String tag, String msg, Throwable e) {
        // Only the exception's class name is printed, not its message or stack trace.
        System.err.println(tag + ": " + msg + " (" + e.getClass().getName() + ")");
    }

    /**
     * Template regexes come from the template's XML source (RecNode.xml), where character
     * entities such as &amp;lt; stand for the characters; they are decoded here. Other text is
     * kept as written.
     */
    public static String decodeRegex(String regex) {
        // A null regex stays null. For example, "A&amp;B" becomes "A&B", and "&amp;lt;" becomes
        // "&lt;" rather than "<".
        return regex == null ? null : StringEscapeUtils.unescapeHtml4(regex);
    }

    /**
     * Puts the seats found in content under key as a String[]; the map is left as it is when
     * there is none.
     */
    public static void parseTrainSeatRegex(Map<String, Object> map, String content, String key) {
        if (isNull(content)) {
            return;
        }
        List<String> seats = new ArrayList<String>();
        // "05车12A号;3车厢15号" yields two seats. "无座" yields none.
        Matcher m = TRAIN_SEAT_PAT.matcher(content);
        while (m.find()) {
            seats.add(m.group());
        }
        // With no seat found, an earlier value under key stays as it was.
        if (!seats.isEmpty()) {
            map.put(key, seats.toArray(new String[seats.size()]));
        }
    }

    /**
     * The place trimmed, each run of whitespace made one space.
     */
    public static String parseAirPlace(String place) {
        // place must not be null. " 北京  首都 T3 " becomes "北京 首都 T3", and a tab inside also becomes
        // one space.
        return ParseHtmlUtil.PAT_SPACE.matcher(place.trim()).replaceAll(" ");
    }
}
