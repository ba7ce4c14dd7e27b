package cn.com.xy.sms.sdk.Iservice;

import org.apache.commons.text.StringEscapeUtils;

/**
 * Character codes of HTML 4 character entities: named (&amp;amp;), decimal (&amp;#38;) and
 * hexadecimal (&amp;#x26;). The lookup is handed on to commons-text.
 */
public class EntityTable {

    /**
     * One shared instance, since the class holds no state.
     */
    private static final EntityTable DEFAULT = new EntityTable();

    public static EntityTable getDefaultEntityTable() {
        return DEFAULT;
    }

    /**
     * The character code of one whole entity such as "&amp;lt;", or 0 when it is unknown.
     */
    public int entityCode(String entity) {
        String decoded = StringEscapeUtils.unescapeHtml4(entity);
        // unescapeHtml4 returns an unknown entity unchanged, which is how it is told apart. For
        // example, "&lt;" decodes to "<" and gives 60.
        return decoded.equals(entity) ? 0 : decoded.codePointAt(0);
    }
}
