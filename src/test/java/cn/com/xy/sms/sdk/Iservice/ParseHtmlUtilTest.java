/*
 * Tests ParseHtmlUtil's template engine end to end. Each test writes a template as single-quoted
 * JSON, turns it into a recognizer with getRecer, and parses a small HTML mail with
 * ParseHtmlUtil.parse. template wraps the node JSON in one match m1 with prefix p_, so caught
 * values come back under p_ keys. They appear next to title_num, title_name, mactchs_id, the
 * subject and the types entries. The tests cover keyword filters, tag, attribute, nested, array,
 * optional and regex nodes, text modes, process types and character entities.
 */
package cn.com.xy.sms.sdk.Iservice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class ParseHtmlUtilTest {

    /**
     * Catches the text of the span whose id is orderNo under order_no; most templates here begin
     * with it.
     */
    private static final String SPAN = "{'tag':true,'tagName':'span','id':'orderNo','tagCatch':true,'key':'order_no'}";

    /**
     * The types map is expected to be copied into the result entry by entry (kind=order), and p_
     * is put before each caught key.
     */
    private static String template(String nodes) {
        return "{'id':'T1','sceneName':'scene','prefix':'p_','types':{'kind':'order'},"
                + "'matchs':[{'id':'m1','recNodes':[" + nodes + "]}]}";
    }

    /**
     * The sender and subject are fixed; the subject given in extend is expected back in the result
     * under EM_SUBJECT.
     */
    private static Map<String, Object> parse(String template, String mail) throws Exception {
        Map<String, String> extend = new HashMap<String, String>();
        extend.put("EM_SUBJECT", "s");
        return ParseHtmlUtil.parse("a@b.c", mail, extend, ParseHtmlUtil.getRecer(template));
    }

    @Test
    public void parsesMailWithTemplate() throws Exception {
        Map<String, Object> rs = parse(template(SPAN), "<html><body>\n<div>订单号：<span id=\"orderNo\">E1</span></div>\n</body></html>");
        Map<String, Object> expected = new HashMap<String, Object>();
        expected.put("EM_SUBJECT", "s");
        expected.put("p_order_no", "E1");
        // The template's id, sceneName and match id come back as title_num, title_name and
        // mactchs_id.
        expected.put("title_num", "T1");
        expected.put("title_name", "scene");
        expected.put("mactchs_id", "m1");
        expected.put("kind", "order");
        assertEquals(expected, rs);
    }

    /**
     * Builds a tag node that catches the text of the next tagName element under key; more adds
     * further JSON properties and must start with a comma.
     */
    private static String catchNode(String tagName, String key, String more) {
        return "{'tag':true,'tagCatch':true,'tagName':'" + tagName + "','key':'" + key + "'" + more + "}";
    }

    @Test
    public void keywordStringsAndRefs() throws Exception {
        String mail = "<html>\n<div>订单号：<span id=\"orderNo\">E1</span></div>\n</html>";
        // An inKeywordString absent from the mail, or an exKeywordString present in it, makes
        // parse return null rather than an empty map.
        assertNull(parse("{'inKeywordString':'退款','types':{},'matchs':[{'recNodes':[" + SPAN + "]}]}", mail));
        assertNull(parse("{'exKeywordString':'订单','types':{},'matchs':[{'recNodes':[" + SPAN + "]}]}", mail));

        // m1 is tried only when the text of k1 is in the mail and the text of x1 is not; adding a
        // paragraph with x1's text makes m1 fail, so m2 is reported.
        String refs = "{'types':{},'inKeywordRefs':{'k1':'订单号'},'exKeywordRefs':{'x1':'退票'},'matchs':["
                + "{'id':'m1','inKeywordRef':'k1','exKeywordRef':'x1','recNodes':[" + SPAN + "]},"
                + "{'id':'m2','recNodes':[" + SPAN + "]}]}";
        assertEquals("m1", parse(refs, mail).get("mactchs_id"));
        assertEquals("m2", parse(refs, mail.replace("</div>", "</div>\n<p>退票</p>")).get("mactchs_id"));
    }

    @Test
    public void tagNodes() throws Exception {
        // Reads the href attribute of the next a element rather than its text.
        String attr = "{'attrCatch':true,'tagName':'a','attr':'href','key':'link'}";
        String mail = "<div><span>X0</span></div><div>订单号：</div><a href=\"http://x/1\">go</a><div><span>E1</span></div>";
        // The tagMatch div that contains 订单号 moves the walk past the second div, so the following
        // a gives the link and the following span gives E1, not the earlier X0.
        Map<String, Object> rs = parse(template("{'tag':true,'tagMatch':true,'tagName':'div','contains':'订单号'},"
                + attr + "," + catchNode("span", "order_no", "")), mail);
        assertEquals("http://x/1", rs.get("p_link"));
        assertEquals("E1", rs.get("p_order_no"));
        // a contains that the mail doesn't hold is a miss
        assertTrue(parse(template("{'tag':true,'tagMatch':true,'tagName':'div','contains':'退票成功'},"
                + catchNode("span", "order_no", "")), mail).isEmpty());
    }

    @Test
    public void nestedMatchAndArray() throws Exception {
        // classRef picks the div of class order and skips the hello div, whose own orderNo span
        // holds X; the nested match is walked inside the chosen div.
        String nested = "{'tag':true,'tagName':'div','classRef':'order','recHtmlMatch':{'recNodes':[" + SPAN + "]}}";
        // arrayStart repeats its inner match over the li elements (arraysize 5, more than the two
        // present); the first li is split on / into a and b, and all values are joined with ; as
        // a;b;c.
        String array = "{'arrayStart':true,'arraysize':5,'spliter':'/','recHtmlMatch':{'recNodes':["
                + catchNode("li", "item", "") + "]}}";
        Map<String, Object> rs = parse(template(nested + "," + array), "<div class=\"hello\"><span id=\"orderNo\">X</span></div>"
                + "<div class=\"order\">订单号：<span id=\"orderNo\">E1</span></div><ul><li>a/b</li><li>c</li></ul>");
        assertEquals("E1", rs.get("p_order_no"));
        assertEquals("a;b;c", rs.get("p_item"));
    }

    @Test
    public void optionalParts() throws Exception {
        // Nodes between optionalStart and optionalEnd may miss: with no em, p_note is absent but
        // total still comes from b; when the required b is missing the result is an empty map, not
        // null.
        String nodes = SPAN + ",{'optionalStart':true}," + catchNode("em", "note", "") + ",{'optionalEnd':true},"
                + catchNode("b", "total", "");
        Map<String, Object> rs = parse(template(nodes), "<span id=\"orderNo\">E1</span><b>9</b>");
        assertEquals("E1", rs.get("p_order_no"));
        assertEquals("9", rs.get("p_total"));
        assertFalse(rs.containsKey("p_note"));
        assertTrue(parse(template(nodes), "<span id=\"orderNo\">E1</span><i>9</i>").isEmpty());
    }

    @Test
    public void regexTags() throws Exception {
        // The outer regex moves the walk past 车次 and the children go on from there: the first
        // catches G101, the second the date after 日期.
        String catches = "{'regexTag':true,'regex':'车次 ','regexNodes':["
                + "{'regexTag':true,'regex':'([A-Z][0-9]+)','regCatch':true,'key':'train'},"
                + "{'regexTag':true,'regex':' 日期 ([0-9-]+)','regCatch':true,'key':'date'}]}";
        Map<String, Object> rs = parse(template(SPAN + "," + catches),
                "<span id=\"orderNo\">E1</span> 车次 G101 日期 2026-12-20");
        assertEquals("G101", rs.get("p_train"));
        assertEquals("2026-12-20", rs.get("p_date"));

        String mail = "开头 99 号 订单号：<span id=\"orderNo\">E1</span> 车次 101 日期 2026 座位 12";
        // index 2 takes the second match after the span: 101 is first and 2026 second; the 99
        // before the span is not counted.
        String second = "{'regexTag':true,'regex':' ([0-9]+)','regCatch':true,'index':2,'key':'n'}";
        assertEquals("2026", parse(template(SPAN + "," + second), mail).get("p_n"));

        // an optional tag child's two groups don't shift the groups of the catches after it
        String withTag = "{'regexTag':true,'regex':'车次 ([A-Z][0-9]+)','regCatch':true,'key':'train','regexNodes':["
                + "{'attrCatch':true,'optional':true,'tagName':'a','attr':'href','key':'link'},"
                + "{'regexTag':true,'regex':' 日期 ([0-9-]+)','regCatch':true,'key':'date'}]}";
        rs = parse(template(SPAN + "," + withTag), "<span id=\"orderNo\">E1</span> 车次 G101 日期 2026-12-20");
        assertEquals("G101", rs.get("p_train"));
        assertEquals("2026-12-20", rs.get("p_date"));
    }

    @Test
    public void pureTypes() throws Exception {
        // Each node takes the next td, so the mail repeats it four times. deep keeps all text (a
        // cd), inner only the td's own text (cd), and trim drops whitespace (acd). Any other
        // pureType string is expected to be put between the text pieces, giving a /  c / d.
        String nodes = catchNode("td", "deep", ",'pureType':'deep'") + "," + catchNode("td", "inner", ",'pureType':'inner'")
                + "," + catchNode("td", "trim", ",'pureType':'trim'") + "," + catchNode("td", "sep", ",'pureType':' / '");
        String td = "<td><b>a</b> c<br>d</td>";
        Map<String, Object> rs = parse(template(nodes), td + td + td + td);
        assertEquals("a cd", rs.get("p_deep"));
        assertEquals("cd", rs.get("p_inner"));
        assertEquals("acd", rs.get("p_trim"));
        assertEquals("a /  c / d", rs.get("p_sep"));
    }

    @Test
    public void processTypeThroughParse() throws Exception {
        // processType train_seat turns the caught text into a String[] of seats, and no
        // PROCESS_TYPE key is left in the result.
        Map<String, Object> rs = parse(template(catchNode("td", "seat", ",'processType':'train_seat'")),
                "<td>05车12A号</td>");
        assertArrayEquals(new String[] { "05车12A号" }, (String[]) rs.get("p_seat"));
        assertFalse(rs.containsKey("p_PROCESS_TYPE"));
    }

    @Test
    public void entitiesInMailAndRegex() throws Exception {
        // The regex holds &amp; and the mail holds &amp;, &nbsp; and numeric entities. Both sides
        // are expected decoded, so the regex meets A&B and a space before 7. The decoded $ and \
        // in the order number are characters that are special in regex replacement text.
        String regex = "{'regexTag':true,'regex':'A&amp;B ([0-9]+)','regCatch':true,'key':'n'}";
        Map<String, Object> rs = parse(template(regex + "," + SPAN), "A&amp;B&nbsp;7 <span id=\"orderNo\">E&#49;&#36;&#92;</span>");
        assertEquals("7", rs.get("p_n"));
        assertEquals("E1$\\", rs.get("p_order_no"));
    }

    @Test
    public void processTypesRewriteResult() {
        // ptype keys carry no prefix while rm's keys carry t_. Values joined with ; are split.
        // Seats become a String[], a value with no seat pattern stays a String, and airplane
        // places are trimmed with whitespace runs reduced to one space.
        Map<String, String> ptype = new HashMap<String, String>();
        ptype.put("seat", "train_seat");
        ptype.put("none", "train_seat");
        ptype.put("place", "airplane");
        Map<String, Object> rm = new HashMap<String, Object>();
        rm.put("t_seat", "05车12A号;3车厢15号");
        rm.put("t_none", "无座");
        rm.put("t_place", " 北京  首都 T3 ;上海\t虹桥");
        ParseHtmlUtil.processType(ptype, rm, "t_");
        assertArrayEquals(new String[] { "05车12A号", "3车厢15号" }, (String[]) rm.get("t_seat"));
        assertEquals("无座", rm.get("t_none"));
        assertArrayEquals(new String[] { "北京 首都 T3", "上海 虹桥" }, (String[]) rm.get("t_place"));
    }
}
