package cn.com.xy.sms.sdk.Iservice;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The known senders, each with the names of its parse units (class ParseEmail&lt;unit&gt;).
 * ParseUtilEmail loads this class by name.
 */
public class EmailScanner {

    /**
     * 发件人地址(小写) -> 解析单元
     */
    private static final Map<String, List<String>> UNITS = new HashMap<String, List<String>>();

    static {
        // Keys must be lowercase, because both lookups lowercase the address or text before
        // matching.
        UNITS.put("12306@rails.com.cn", Arrays.asList("12306"));
    }

    /**
     * This returns the live map, not a copy, so a sender added here changes every later lookup.
     */
    public static Map<String, List<String>> getAllUnits() {
        return UNITS;
    }

    /**
     * The sender's units, null when the sender is unknown.
     */
    public static List<String> getOwnerUnits(String fromUser) {
        return fromUser == null ? null : UNITS.get(fromUser.toLowerCase());
    }

    /**
     * As getOwnerUnits(fromUser); with usePersonal, an unknown sender's mail (a notice forwarded
     * from a personal mailbox) takes the units of the first known sender address in its text.
     */
    public static List<String> getOwnerUnits(String fromUser, String auxchar, boolean usePersonal) {
        List<String> units = getOwnerUnits(fromUser);
        if (units == null && usePersonal && auxchar != null) {
            String text = auxchar.toLowerCase();
            int first = -1;
            for (Map.Entry<String, List<String>> e : UNITS.entrySet()) {
                // The earliest address in the text wins, so the result does not depend on the
                // HashMap's iteration order.
                int i = text.indexOf(e.getKey());
                if (i > -1 && (first == -1 || i < first)) {
                    first = i;
                    units = e.getValue();
                }
            }
        }
        return units;
    }
}
