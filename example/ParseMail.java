/*
 * Reads a mail body from the file named by the second argument as UTF-8. It runs the body through
 * ParseUtilEmail's subject check, its verification-code parse and its full parse, printing each
 * result. The optional third argument, the subject, goes to isVCEmail and parseVerCode and into
 * extend under EM_SUBJECT.
 */
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import cn.com.xy.sms.sdk.Iservice.ParseUtilEmail;

/**
 * Example: prints what the library finds in one mail.
 * Arguments: sender address, mail file (UTF-8), optional subject.
 */
public class ParseMail {

    public static void main(String[] args) throws Exception {
        String fromUser = args[0];
        String content = new String(Files.readAllBytes(Paths.get(args[1])), "UTF-8");
        // Without a third argument, subject stays null and extend stays empty.
        String subject = args.length > 2 ? args[2] : null;
        Map<String, String> extend = new HashMap<String, String>();
        if (subject != null) {
            extend.put("EM_SUBJECT", subject);
        }
        System.out.println("isVCEmail: " + ParseUtilEmail.isVCEmail(subject));
        System.out.println("parseVerCode: " + ParseUtilEmail.parseVerCode(fromUser, content, subject, extend));
        Map<String, Object> rs = ParseUtilEmail.parseEmail(fromUser, content, extend);
        if (rs == null) {
            System.out.println("parseEmail: null");
            return;
        }
        System.out.println("parseEmail:");
        // Copying into a TreeMap prints the keys in sorted order, whatever order the result map
        // uses.
        for (Map.Entry<String, Object> e : new TreeMap<String, Object>(rs).entrySet()) {
            Object value = e.getValue();
            // String[] values, such as the seat lists from parseTrainSeatRegex, would otherwise
            // print as an array identity; Arrays.toString shows their elements.
            System.out.println("  " + e.getKey() + " = "
                    + (value instanceof String[] ? Arrays.toString((String[]) value) : value));
        }
    }
}
