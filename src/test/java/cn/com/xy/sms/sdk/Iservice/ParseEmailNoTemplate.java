package cn.com.xy.sms.sdk.Iservice;

/**
 * A parse unit whose template is missing, for ParseUtilEmailTest.
 */
public class ParseEmailNoTemplate {

    /**
     * A null template makes the sender's next unit be tried.
     */
    public static String getRecerJson() {
        return null;
    }
}
