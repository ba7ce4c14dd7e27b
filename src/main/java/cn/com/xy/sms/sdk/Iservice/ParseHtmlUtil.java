/*
 * Extracts key/value fields from an HTML body using a template, a RecHtmlData that getRecer builds
 * from JSON. parse calls data.filterTemplates on the raw content and checks isVld. If the template
 * is valid, it strips head, script and style blocks, inline style attributes and line breaks,
 * decodes entities and collapses whitespace. Each RecHtmlMatch whose keyword references pass is
 * then walked by analyze. analyze moves an index forward through the filtered text, recurses into
 * nested matches and writes captures into one shared result map through dealResultMap. The first
 * match that succeeds with captures is turned by makeMap into the prefixed output map, while
 * parseVerCode takes its own route through filter, cleanTags and the verification-code scanner.
 */
package cn.com.xy.sms.sdk.Iservice;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class ParseHtmlUtil {
    /**
     * The lazy [\s\S]*? stops at the first closing tag, so each head block is matched on its own
     * instead of one span from the first opening tag to the last closing tag.
     */
    public static final String REGEX_HEAD    = "<head[^>]*?>[\\s\\S]*?<\\/head>";

    /**
     * Both the opening and closing tag may carry the optional "java" prefix, so javascript blocks
     * are matched as well as script blocks.
     */
    public static final String REGEX_SCRIPT  = "<(?:java)?script[^>]*?>[\\s\\S]*?<\\/(?:java)?script>";

    public static final String REGEX_CSS     = "<style[^>]*?>[\\s\\S]*?<\\/style>";

    /**
     * The backreference makes the closing quote the same kind as the opening one, so style="a:b"
     * and style = 'c' both match, but a double quote cannot be closed by a single quote.
     */
    public static final String REGEX_STYLE   = " style *= *(['\"]).*?\\1";

    /**
     * The head, script and css parts use only non-capturing groups, so the quote group of the
     * style part is group 1 here and \1 still points at it. Line breaks are removed with no space
     * left in their place, so text on adjacent lines is joined.
     */
    public static final String REGEX         = REGEX_HEAD + "|" + REGEX_SCRIPT + "|" + REGEX_CSS + "|" + " style *= *(['\"]).*?(?:\\1)+" + "|"
                                                     + "[\\r\\n]+";

    /**
     * Matches named or numeric entities with 2 to 5 letters or digits after "&" or "&#", such as
     * "&amp;" or "&#160;".
     */
    public static final String REGEX_EMP     = "&#?[a-zA-Z\\d]{2,5};";

    /**
     * Besides \s, this class also covers the ideographic space U+3000, the no-break space U+00A0
     * and NUL, so filter folds each of them into a single plain space.
     */
    public static final String REGEX_SPACE   = "[\u3000\u00a0\0\\s]+";

    public static final Pattern PAT_HEAD     = Pattern.compile(REGEX_HEAD, Pattern.CASE_INSENSITIVE);

    public static final Pattern PAT_SCRIPT   = Pattern.compile(REGEX_SCRIPT, Pattern.CASE_INSENSITIVE);

    public static final Pattern PAT_CSS      = Pattern.compile(REGEX_CSS, Pattern.CASE_INSENSITIVE);

    public static final Pattern PAT_STYLE    = Pattern.compile(REGEX_STYLE, Pattern.CASE_INSENSITIVE);

    /**
     * Case-insensitive, so tags such as <HEAD> or <Script> are removed too.
     */
    public static final Pattern PAT          = Pattern.compile(REGEX, Pattern.CASE_INSENSITIVE);

    public static final Pattern PAT_EMP      = Pattern.compile(REGEX_EMP);

    public static final Pattern PAT_SPACE    = Pattern.compile(REGEX_SPACE);

    /**
     * A run of tags with whitespace between them counts as one match, so "</td> <td>" becomes a
     * single filler instead of two.
     */
    public final static String REX_DEEP       = "(?:<[^>]+>\\s*)+";

    public static final Pattern PAT_DEEP    = Pattern.compile(REX_DEEP, Pattern.DOTALL | Pattern.CASE_INSENSITIVE);

    /**
     * JSONToBean copies the parsed object's fields into a fresh RecHtmlData. Malformed JSON throws
     * JSONException before any data is built.
     */
    public static RecHtmlData getRecer(String json) throws JSONException {
        JSONObject jsonObject = new JSONObject(json);
        RecHtmlData data = new RecHtmlData();
        JSONToBean bean = new JSONToBean(jsonObject, data);
        bean.toBean();
        return data;
    }

    /**
     * Returns null when the template data is not valid for this content. Otherwise it returns the
     * prefixed result map for the first matching RecHtmlMatch, or an empty map when none matches.
     */
    public static Map<String, Object> parse(String fromUser, String content, Map<String, String> extend,
            RecHtmlData data) throws Exception {
        // The template is checked against the unfiltered content, and the matches below then run
        // on the filtered text.
        data.filterTemplates(content);
        boolean v = data.isVld();
        if (!v) {
            return null;
        }
        content = filter(content);

        // One map is shared by all matches. At this level analyze clears it whenever a match
        // fails, so a failed match leaves no partial captures for the next one.
        Map<String, Object> rs = new HashMap<String, Object>();
        List<RecHtmlMatch> matchs = data.getMatchs();
        for (RecHtmlMatch match : matchs) {
            if (validateKeywords(match, data.getInKeywordRs(), data.getExKeywordRs())) {
                v = analyze(fromUser, content, extend, match, rs, false);
                // A match needs both success and at least one capture. A match that succeeds but
                // catches nothing lets the loop try the next one.
                if (v && rs.size() > 0) {
                    rs = makeMap(extend, rs, data.getId(), data.getSceneName(), match.getId(), data.getPrefix(), data);
                    break;
                }
            }
        }
        // When no match qualifies, this is an empty, non-null map.
        return rs;
    }

    /**
     * Both references are comma-separated keys into the keyword result maps. The include list
     * passes when any listed key is true, and the exclude list fails when any listed key is false.
     * For example, in "a,b" with a=false and b=true passes, while ex "c" with c=false turns the
     * result false. A null reference or a null map skips that check.
     */
    private static boolean validateKeywords(RecHtmlMatch match, Map<String, Boolean> inKeywordRs,
            Map<String, Boolean> exKeywordRs) {
        boolean v = true;
        String ref = match.getInKeywordRef();
        if (ref != null && inKeywordRs != null) {
            v = false;
            String[] keys = ref.split(",");
            for (String key : keys) {
                if (inKeywordRs.get(key)) {
                    v = true;
                    break;
                }
            }
        }
        ref = match.getExKeywordRef();
        if (ref != null && exKeywordRs != null) {
            String[] keys = ref.split(",");
            for (String key : keys) {
                if (!exKeywordRs.get(key)) {
                    v = false;
                    break;
                }
            }
        }
        return v;
    }

    /**
     * Entities are decoded only after PAT has run, so text such as "&lt;script&gt;" turns into
     * visible characters and is not removed as a script block. Tags other than head, script and
     * style stay. Example: "<p style='x'>A&amp;B\r\n C</p>" becomes "<p>A&amp;B C</p>" after PAT,
     * then "<p>A&B C</p>".
     */
    private static String filter(String str) {
        Matcher m = PAT.matcher(str);
        str = m.replaceAll("");
        m = PAT_EMP.matcher(str);
        // The buffer is built only when at least one entity is present. Otherwise the string is
        // passed on unchanged.
        boolean find = m.find();
        if (find) {
            StringBuffer buffer = new StringBuffer();
            do {
                // Unknown entities (code 0) are dropped rather than kept as literal text. The
                // decoded character is quoted, so '$' and '\' stay literal.
                int code = EntityTable.getDefaultEntityTable().entityCode(m.group());
                m.appendReplacement(buffer, Matcher.quoteReplacement((code==0) ? ""
                        : new String(new char[] { (char) code })));
            } while (m.find());
            m.appendTail(buffer);
            str = buffer.toString();
        }
        // This runs after decoding, so space characters produced by entities are collapsed too,
        // and the result is trimmed at both ends.
        m = PAT_SPACE.matcher(str);
        str = m.replaceAll(" ");
        return str.trim();
    }
    
    /**
     * Replaces every run of tags with filler. Example with filler " ": "<td>123</td><td>456</td>"
     * gives " 123 456 ", because "</td><td>" is one run.
     */
    protected static String cleanTags(String str, String filler) {

        Matcher m = PAT_DEEP.matcher(str);

        str = m.replaceAll(filler);

        return str;
    }
    
    /**
     * Decodes only entities whose distance from '&' to ';' is 3 to 7 characters, for example
     * "&amp;" gives an interval of 4. Any other '&' is copied as-is and the scan resumes one
     * character later.
     */
    private static String decodeEnt(String inputStr) {
        int start = 0;
        int index = inputStr.indexOf("&");
        if (index > -1) {
            StringBuffer buf = new StringBuffer();
            int len = inputStr.length();
            do {
                buf.append(inputStr, start, index);
                int nextIndex = inputStr.indexOf(";", index);
                if (nextIndex == -1) {
                    if (start > 0) {
                        start = index;
                    }
                    break;
                } else {
                    int interval = nextIndex - index;
                    if (interval < 8 && interval > 2) {
                        start = nextIndex + 1;
                        String ent = inputStr.substring(index, nextIndex + 1);
                        // An entity the table does not know (code 0) is dropped, the same as in
                        // filter.
                        String realChar = ((EntityTable.getDefaultEntityTable().entityCode(ent)==0) ? ""
                                : new String(new char[] { (char) EntityTable.getDefaultEntityTable().entityCode(ent) }));
                        buf.append(realChar);
                        
                    } else {
                        buf.append("&");
                        start = index + 1;
                    }
                }
                index = inputStr.indexOf("&", start);
            } while (index > -1 && start <= len);
            buf.append(inputStr, start, len);
            return buf.toString();
        }
        return inputStr;
    }

    public static void main(String[] args) {

    }

    /**
     * Group 1 is the tag name and group 2 holds the attributes with their leading space, so "<a
     * href='x'>" gives "a" and " href='x'". The second alternative matches the form "</br>".
     */
    public static final String TAG_START_REG = "<([^/> ]+)( [^>]+)?>|</(br)>";

    public static final String TAG_END_REG   = "</[^>]+>";

    /**
     * Walks the match's nodes in order, and index holds where the last located node ended so each
     * node searches after it. A locale of -1 is a miss, 0 leaves index and captures alone, and a
     * positive locale becomes the new index. Inside an optional start/end pair, a miss sets skip
     * and the nodes up to the end marker are passed over. Outside such a pair, a miss returns
     * false and clears resultMap, unless optionalEnd shows the caller is itself in an optional
     * context. catchArr records whether the latest node caught anything.
     */
    @SuppressWarnings("unchecked")
    private static boolean analyze(String fromUser, String tagHtml, Map<String, String> extend, RecHtmlMatch data,
            Map<String, Object> resultMap, boolean optionalEnd) {
        List<RecNode> recNodeList = data.getRecNodes();
        int index = 0;
        boolean optional = false, arroptional = optional, skip = false, arrskip = skip;
        String arrspliter = null;
        for (RecNode node : recNodeList) {
            List<RecNode> arrs = null;
            boolean isArr = false;
            boolean firstArr = true;
            boolean catchArr = false;
            boolean arrFail = false;
            int num = 1;
            int arrsize = 0;
            // An array node repeats the nodes of its own sub-match, with getArraysize extra
            // rounds. Optional, skip and the spliter are saved here so they can be restored after
            // the array.
            if (node.isArrayStart()) {
                arrsize = node.getArraysize();
                arrs = node.getRecHtmlMatch().getRecNodes();
                isArr = true;
                num = arrs.size();
                arroptional = optional;
                arrskip = skip;
                arrspliter = node.getSpliter();
            }
            for (int i = 0; i < num; i++) {
                if (isArr) {
                    if (arrFail) {
                        continue;
                    }
                    node = arrs.get(i);
                    // After the first round every node is optional, so a missing repetition does
                    // not fail the whole match.
                    if (!firstArr) {
                        optional = true;
                    } else {
                        if (i == 0) {
                            node.setFreeFirst(true);
                        }
                    }
                    // At the last node of a round, if rounds remain, i is set to -1 so the loop
                    // starts again at 0. Example: with 2 nodes and arraysize 1, the order is
                    // node0, node1, node0, node1. A later round starts only if the node just
                    // before caught something, or if this is the first round. Otherwise arrFail
                    // skips every remaining pass.
                    if (i == num - 1 && arrsize > 0) {
                        i = -1;
                        arrsize--;
                        skip = false;

                        if (catchArr || firstArr) {
                            firstArr = false;
                        } else {
                            arrFail = true;
                            continue;
                        }
                    }
                }
                if (node.isOptionalStart()) {
                    optional = true;
                } else if (node.isOptionalEnd()) {
                    optional = false;
                    skip = false;
                } else {
                    if (!skip) {
                        node.localeTo(index);
                        String content = node.fetchTag(tagHtml);
                        if (node.getLocale() == -1) {
                            catchArr = false;
                            if (optional) {
                                skip = true;
                            } else {
                                if (!optionalEnd) {
                                    resultMap.clear();
                                }
                                return false;
                            }
                        } else if (node.getLocale() == 0) {
                            catchArr = false;
                        } else {
                            // oldIndex is kept so an optional node whose nested match fails can be
                            // rolled back.
                            int oldIndex = index;
                            index = node.getLocale();
                            if (node.isAttrCatch()) {
                                addKeyVal(resultMap, node, node.catchAttr(), arrspliter);
                            }
                            if (node.getRecHtmlMatch() != null) {
                                // The nested match searches only the fetched content, from its own
                                // index 0, and shares resultMap. The optional flag is passed down
                                // so a nested failure inside an optional context does not clear
                                // captures from outer levels.
                                boolean v = analyze(fromUser, content, extend, node.getRecHtmlMatch(),
                                        resultMap, optional || optionalEnd || node.isOptional());
                                if (!v) {
                                    catchArr = false;
                                    if (optional) {
                                        skip = true;
                                    } else {
                                        if (node.isOptional()) {    // 低层不匹配，如果此节点为可选，则跳过。
                                            // Restoring the index lets later nodes search from
                                            // before this skipped node again.
                                            index = oldIndex;
                                        } else {
                                            if (!optionalEnd) {
                                                resultMap.clear();
                                            }
                                            return false;
                                        }
                                    }
                                } else {
                                    catchArr = true;
                                }
                            } else {
                                // A tag-match node only moves the index and captures nothing. A
                                // tag-catch node stores its text, and a regex-tag node stores the
                                // values of its catch nodes.
                                if (!node.isTagMatch()) {
                                    if (node.isTagCatch()) {
                                        if (content == null) {
                                            if (optional) {
                                                skip = true;
                                                // continue leaves catchArr at its previous value and
                                                // moves on to the next node.
                                                continue;
                                            } else {
                                                if (!optionalEnd) {
                                                    resultMap.clear();
                                                }
                                                return false;
                                            }
                                        } else {
                                            addKeyVal(resultMap, node, content, arrspliter);
                                            catchArr = true;
                                        }
                                    } else {
                                        if (node.isRegexTag()) {
                                            catchMap(resultMap, node, arrspliter);
                                        }
                                    }
                                }
                                catchArr = true;
                            }
                        }
                    }
                }
            }
            // The array's spliter applies only to captures made inside it, and optional and skip
            // go back to their state before the array.
            if (isArr) {
                optional = arroptional;
                skip = arrskip;
                arrspliter = null;
            }
        }
        return true;
    }

    /**
     * Each catch node is stored under its own key, with its own concat and optional flags.
     */
    private static void catchMap(Map<String, Object> resultMap, RecNode node, String arrspliter) {
        List<RecNode> rns = node.getCatchNodes();
        if (rns != null) {
            for (RecNode rn : rns) {
                addKeyVal(resultMap, rn, rn.getValue(), arrspliter);
            }
        }

    }

    private static void addKeyVal(Map<String, Object> resultMap, RecNode node, String content, String arrspliter) {
        dealResultMap(node.getKey(), content, node.isConcatTo(), resultMap, node.isOptional(), node, arrspliter);
    }

    /**
     * A blank value (per ParseUtilCommon.isNull) from an optional concat node is ignored. Any
     * other blank value is stored as ParseUtilCommon.NULL. A repeated key appends the new value to
     * the stored one: with concatTo false, "A" then "B" gives "A" + spilt + "B". arrspliter is
     * applied as a regex to the whole stored string.
     */
    @SuppressWarnings("unchecked")
    private static void dealResultMap(String key, String value, boolean concatTo, Map<String, Object> resultMap,
            boolean optional, RecNode node, String arrspliter) {
        String temp = value;
        if (ParseUtilCommon.isNull(temp)) {
            if (concatTo && optional) {
                return;
            }
            value = ParseUtilCommon.NULL;
        } else if (ParseUtilCommon.NULL.equals(temp)) {
            value = "'~NBSP_'";
        }
        String val = (String) resultMap.get(key);
        temp = value.trim();
        if (val != null) {
            temp = ((concatTo) ? node.getSpliter() : ParseUtilCommon.spilt) + temp.trim();
            temp = val + temp;
        }
        temp = ParseUtilCommon.isNull(arrspliter) ? temp : temp.replaceAll(arrspliter, ParseUtilCommon.spilt);
        resultMap.put(key, temp);
        // The process type is kept in a nested PROCESS_TYPE map under the capture key, and makeMap
        // takes it out of the captures.
        String processType = node.getProcessType();
        if (processType != null) {
            Map<String, String> map = (Map<String, String>) resultMap.get("PROCESS_TYPE");
            if (map == null) {
                map = new HashMap<String, String>();
                resultMap.put("PROCESS_TYPE", map);
            }
            map.put(key, processType);
        }
    }

    /**
     * Keys are copied in this order: caller parameters, prefixed capture keys, process-type
     * rewrites, fixed title and match ids, then data types. A later key overwrites an earlier one
     * with the same name. PROCESS_TYPE is removed before the copy loop, so it does not appear
     * under the prefix. rs is cleared afterwards.
     */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> makeMap(Map<String, String> parameterMap, Map<String, Object> rs, String titleNo,
            String titleName, String idMatches, String keyprefix, RecHtmlData data) throws Exception {
        Map<String, Object> returnMap = new HashMap<String, Object>();
        if (parameterMap != null) {
            returnMap.putAll(parameterMap);
        }
        Map<String, String> ptype = (Map<String, String>) rs.remove("PROCESS_TYPE");
        Set<Entry<String, Object>> rts = rs.entrySet();

        for (Map.Entry<String, Object> e : rts) {
            returnMap.put(keyprefix + e.getKey(), e.getValue());
        }
        // processType runs on the prefixed keys after the copy. With prefix "em_", a type recorded
        // for "dep" rewrites "em_dep" in returnMap.
        processType(ptype, returnMap, keyprefix);

        rs.clear();
        returnMap.put("title_num", titleNo);
        returnMap.put("title_name", titleName);
        returnMap.put("mactchs_id", idMatches);
        Set<Entry<String, String>> types = data.getTypes().entrySet();
        for (Map.Entry<String, String> me : types) {
            returnMap.put(me.getKey(), me.getValue());
        }
        return returnMap;
    }

    /**
     * "train_seat" values go to ParseUtilCommon.parseTrainSeatRegex. "airplane" values are split
     * on spilt (as a regex), each part goes through parseAirPlace, and the String is replaced by a
     * String[]: "A" + spilt + "B" becomes a 2-element array. A blank airplane value and any other
     * type leave the entry as it is.
     */
    public static void processType(Map<String, String> ptype, Map<String, Object> returnMap, String keyprefix) {
        if (ptype != null) {
            for (Entry<String, String> e : ptype.entrySet()) {
                String key = keyprefix + e.getKey();
                String content = (String) returnMap.get(key);
                String type = e.getValue();
                String[] temp = null;
                int length = 0;
                if (type != null) {
                    if (type.equals("train_seat")) {
                        ParseUtilCommon.parseTrainSeatRegex(returnMap, content, key);
                    } else {
                        if (type.equals("airplane")) {
                            if (!ParseUtilCommon.isNull(content)) {
                                String[] tempts = content.split(ParseUtilCommon.spilt);
                                length = tempts.length;
                                temp = new String[length];
                                for (int i = 0; i < length; ++i) {
                                    temp[i] = ParseUtilCommon.parseAirPlace(tempts[i]);
                                }
                                returnMap.put(key, temp);
                            }
                        } else {
                            if (type.startsWith("format$")) {

                            }
                        }
                    }
                }
            }
        }

    }

    /**
     * Tags are turned into spaces after filtering so a code is not joined to nearby text. The
     * result holds the fixed title_num "00000000", the code from vc[0] and the type from vc[1], or
     * it is null when the scanner finds no code.
     */
    public static Map<String, Object> parseVerCode(String content) {
        content = filter(content);
        content = cleanTags(content, " ");
        String[] vc = ParseUtilEmailVerCode.getVerCode(content);
        Map<String, Object> rs = null;
        if (vc != null) {
            rs = new HashMap<String, Object>();
            rs.put("title_num", "00000000");
            rs.put("code", vc[0]);
            rs.put("type", vc[1]);
        }

        return rs;
    }
}
