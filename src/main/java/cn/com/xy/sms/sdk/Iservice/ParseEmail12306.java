package cn.com.xy.sms.sdk.Iservice;

import java.io.InputStream;
import java.util.Scanner;

/**
 * Parse unit of the sender 12306@rails.com.cn, railway ticket notices in HTML or plain text. Its
 * template is the resource ParseEmail12306.json beside this class.
 */
public class ParseEmail12306 {

    public static String getRecerJson() throws Exception {
        InputStream in = ParseEmail12306.class.getResourceAsStream("ParseEmail12306.json");
        try {
            // With the \A delimiter, next() returns the whole resource as one token, and the
            // stream is closed even when reading fails.
            return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        } finally {
            in.close();
        }
    }
}
