/*
 * Describes one extraction step over an HTML string and runs it with a search cursor kept in the
 * node. fetchTag searches from the cursor with a pattern that getFetchRegex builds either for a
 * tag (with optional class, id, attribute or inner-text conditions) or for a raw regex joined with
 * child nodes, then moves the cursor past the hit. Greedy tag hits are cut to one balanced element
 * by popContent before their groups are read. pure then strips or joins the tags left in the text.
 * A miss returns null and sets the cursor to 0 for an optional node, or to -1 otherwise.
 */
package cn.com.xy.sms.sdk.Iservice;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RecNode implements Serializable {
    private static final long serialVersionUID = 423650934198711458L;

    //对于标签内部的表达式用于解析出包含于标签内部的标签（不含标签本身）, 例如:<a href="0"><b href="1" /><c>1</c></b></a> 会解析出 <b href="1" />
    public static final String REX_INNER = "<br\\s*/?>|<input[^>]*/?>|<[^>]+>[^<]*</[^>]+>|<[^/>]+/>";
    /**
     * Matches any single tag, whether opening, closing or self-closing. pure removes every match,
     * and the regex-tag branch of fetchTag splits on it to keep only the text before the first
     * tag.
     */
    public static final String REX_DEEP = "<[^>]+>";

    /**
     * Like REX_DEEP but also takes the whitespace around each tag, so removing the matches closes
     * the gaps: "x <br> y" becomes "xy".
     */
    public static final String REX_DEEP_TRIM = "\\s*<[^>]+>\\s*";
    /**
     * The three pureType keywords that pure picks out; pure uses any other non-null pureType as a
     * separator.
     */
    public static final String TEXT_INNER = "inner";
    public static final String TEXT_DEEP = "deep";
    public static final String TEXT_DEEP_TRIM = "trim";
    public static final Pattern PAT_INNER = Pattern.compile(REX_INNER,
            Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
    public static final Pattern PAT_DEEP = Pattern.compile(REX_DEEP,
            Pattern.DOTALL | Pattern.CASE_INSENSITIVE);

    public static final Pattern PAT_DEEP_TRIM = Pattern.compile(
            REX_DEEP_TRIM, Pattern.DOTALL | Pattern.CASE_INSENSITIVE);

    /**
     * Splits contains into parts; popContent compiles each part as its own regex and needs the
     * parts to appear in order.
     */
    private static final Pattern CTSPLIT = Pattern.compile(",");

    /**
     * Search cursor in the content passed to fetchTag. The next search starts here and a hit moves
     * it past the match. A miss sets it to 0 for an optional node or to -1 otherwise.
     */
    private int locale = 0;

    /**
     * 最近一次提取的标签长度
     */
    private int plen = 0;

    /**
     * 源代码 save as xml
     */
    private String xml;

    private String processType;
    /**
     * attr
     */
    private String attr;
    private String spliter;
    /**
     * 是否属性提取
     */
    private boolean isAttrCatch = false;
    private boolean isTag= false;
    /**
     * 是否标签匹配
     */
    private boolean isTagMatch=false;
    private boolean isRegexTag = false;
    private boolean isArrayStart = false;
    private boolean isTagStart = false;
    /**
     * 是否标签提取
     */
    private boolean isTagCatch=false;
    
    /**
     * 是否是可选开始
     */
    private boolean isOptionalStart=false;
    private boolean isOptionalEnd=false;
    /**
     * 是否是可选的内容
     */
    private boolean isOptional = false;
    private String type;
    /**
     * 在结果集中的key 如 content
     */
    private String key;
    
    private String contains;
    
    /**
     * 纯文本处理 inner deep trim 或分隔符
     */
    private String pureType;
    
    private String tagName;
    private String id;

    
    private int arraysize;
    
    private String classRef;
    private RecHtmlMatch recHtmlMatch;

    private int rptimes;
    private String matchText;
    /**
     * 是否提取合并
     */
    private boolean isConcatTo = false;
    /**
     * 是否自由提取
     */
    private boolean isFreeFirst = false;

    /**
     * regex
     */
    private String regex;
    /**
     * parser pattern
     */
    private Pattern fetchPat;
    /**
     * 提取出来的属性值
     */
    private String value;
    
    private int index;

    /**
     * 在所属正则节点的组合表达式中, 本节点提取值所在的组
     */
    private int catchGroup;

    /**
     * 嵌套_tag
     */
    private List<RecNode> regexNodes;
    
    /**
     * Nodes whose values a regex node's hit fills, collected while getFetchRegex builds the
     * combined pattern; each one holds in catchGroup the group to read.
     */
    private List<RecNode> catchNodes;

    /**
     * 提取出来的值合并至
     */
    private boolean isAppendTo = false;

    private boolean wrap;
    private boolean isRegCatch=false;
    private String excludeVal;
    
    private static Map<String,Pattern> pcached=new ConcurrentHashMap<String, Pattern>();

    public List<RecNode> getRegexNodes() {
        return regexNodes;
    }

    public void setRegexNodes(List<RecNode> regexNodes) {
        this.regexNodes = regexNodes;
    }

    public boolean isConcatTo() {
        return isConcatTo;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setOptional(boolean isOptional) {
        this.isOptional = isOptional;
    }
    
    public void setLocale(int locale){
        this.locale = locale;
    }

    public void setAttrCatch(boolean isAttrCatch) {
        this.isAttrCatch = isAttrCatch;
    }


    public boolean isTag() {
        return isTag;
    }
    
    public int getIndex() {
        return index;
    }

    public RecHtmlMatch getRecHtmlMatch() {
        return recHtmlMatch;
    }
    
    public boolean isTagMatch(){
        return isTagMatch;
    }
    public boolean isTagStart() {
        return isTagStart;
    }

    public boolean isTagCatch(){
        return isTagCatch;
    }
    
    /**
     * String.matches needs the whole content to match, not just a part of it; a blank match text
     * becomes .*? in getMatchText, which accepts any content.
     */
    public boolean match(String content){
        return content.matches(getMatchText());
    }
    
    public boolean isAttrCatch(){
        return isAttrCatch;
    }
    
    public String getKey(){
        return key;
    }
    public String catchAttr(){
        return value;
    }
    
    /**
     * Returns the text a hit yields: the cleaned inner text for tag and attribute nodes, the
     * unchanged content for a tag-match node or a regex node, or null on a miss. In every case
     * except a miss it also moves the cursor past the hit.
     */
    public String fetchTag(String content){
        String trimContent=content.trim();
        String tmpContent;
        Matcher m;
        boolean mc;
        int len=0;
        if(isRegexTag){
            // A regex-tag node matches only the text after the cursor, up to the first tag. len
            // starts at the old cursor plus the whitespace cut from the slice's start, so that
            // wloc + len below turns the offset in the trimmed slice back into an absolute
            // position in content.
            tmpContent=content.substring(Math.max(0, locale));
            tmpContent=PAT_DEEP.split(tmpContent, 2)[0];
            trimContent=tmpContent.trim();
            len=locale+tmpContent.indexOf(trimContent);
            // The search below runs inside the slice, so it has to start at the slice's first
            // character; the old cursor lives on only in len.
            locale=0;
            m=getFetchPat().matcher(trimContent);
        }else{
            if(isTagMatch&&contains!=null){
                // The closing-tag search runs from the end of contains; when contains is not
                // found, the node misses.
                final int ci=content.indexOf(contains,locale);
                if(ci==-1){
                    locale=isOptional?0:-1;
                    return null;
                }
                final int i=ci+contains.length();
                String tag=tagName+">";
                int mtl=tag.length();
                int ti=i;
                // Worked example: tagName "td" and contains "ab" found at 10 give i=12. The first
                // "</" at or after 12 sits at 20, and the slice from 22 is "td>", which equals
                // tag, so locale becomes 25. The compare ignores case, so "</TD>" counts too.
                while(true){
                    ti=content.indexOf("</",ti);
                    if(ti>=i){
                        // The compare slice takes the length of tagName + ">", the closing tag's
                        // name.
                        tmpContent=content.substring(ti+2,Math.min(content.length(), ti+2+mtl));
                        
                        if(tag.equalsIgnoreCase(tmpContent)){
                            // The cursor moves to just after the closing tag and the whole content
                            // is returned unchanged; no value is set on this path.
                            localeTo(ti+2+mtl);
                            return content;
                        }
                        // A closing tag of another name is stepped over, and the scan goes on from
                        // just after its "</".
                        ti+=2;
                    }else{
                        locale=isOptional?0:-1;
                        return null;
                    }
                }
            }
            m = getFetchPat().matcher(trimContent);
        }
     
        // find throws IndexOutOfBoundsException for a start below 0 or past the text's end. In the
        // tag branch, a node left at -1 by an earlier required miss therefore has to be moved with
        // localeTo before it is called again.
        mc = m.find(locale);
        int idx=1;
        int x;
        // For index > 1 the search is repeated from the start of group 1 of the previous hit, so
        // the hit used is the index-th one. Index 0 and index 1 both take the first hit. Each
        // search runs over the same text, the slice in the regex-tag branch.
        while(idx<index&&mc){
            x=m.start(1);
            idx++;
            m=getFetchPat().matcher(trimContent);
            mc = m.find(x);
        }
        if (!mc) {
            locale=isOptional?0:-1;
            return null;
        }
        
        // Start of the hit. The cursor ends at wloc + len, where len is the length kept after
        // popContent or, for a regex node, the slice offset plus the hit length.
        int wloc=m.start();
        
        // In the attribute pattern, group 1 is the attribute value and group 2 the inner text. The
        // pattern is matched again on the popped element, so these groups cover only that element.
        if (isAttrCatch) {
            tmpContent=m.group();
            plen=tmpContent.length();
            tmpContent=popContent(tmpContent);
            // plen now holds what popContent kept, so the cursor passes one element and not the
            // whole greedy hit. Example: the hit "<a>a1</a><a>b</a>" is cut to "<a>a1</a>", so the
            // cursor moves 9 past wloc.
            len=plen;
            m=getFetchPat().matcher(tmpContent);
            m.find();
            value=m.group(1);
            // A self-closing tag has no inner text and no group 2, so pure then works on the whole
            // tag text.
            if(!isSelfClose()){
                tmpContent=m.group(2);
            }
            content = pure(tmpContent);
        } else if(isTagCatch){
            tmpContent=m.group();
            plen=tmpContent.length();
            tmpContent=popContent(tmpContent);
            len=plen;
            m=getFetchPat().matcher(tmpContent);
            m.find();
            tmpContent=m.group(1);
            // For a tag-catch node the cleaned inner text is both returned and kept as value.
            content = value =pure(tmpContent);
        } else if(isTag) {
            tmpContent=m.group();
            plen=tmpContent.length();
            // Without a text condition the inner text is cut out and cleaned. A tag-match node
            // skips this step, only moves the cursor and returns content unchanged.
            if(!isTagMatch){
                tmpContent=popContent(tmpContent);
                m=getFetchPat().matcher(tmpContent);
                m.find();
                if(!isSelfClose()){
                    tmpContent=m.group(1);
                }
                content = pure(tmpContent);
            }
            len=plen;
        } else if(isRegexTag){
            // Each catch node takes the first group of its own part of the combined pattern, the
            // group number that getFetchRegex kept in catchGroup.
            len+=m.group().length();
            if(catchNodes!=null){
                for(int i=0;i<catchNodes.size();i++){
                    RecNode rn=catchNodes.get(i);
                    // An optional child that took no part in the hit has a null group, so its
                    // value becomes null.
                    rn.setValue(m.group(rn.catchGroup));
                }
            }
        }
        localeTo(wloc+len);
        return content;
    }
    
    /**
     * Demonstrates popContent: "<a>a1</a>" holds no second opening tag, so it is printed as it is.
     */
    public static void main(String[] args){
        String c="<a>a1</a>";
        RecNode r=new RecNode();
        r.setTagName("a");
        c=r.popContent(c);
        System.out.println(c);
    }
    
    /**
     * Cuts a text that begins with an opening tagName tag down to the first balanced element and
     * sets plen from what it keeps; when no cut point is found, the text comes back as it is. With
     * contains set, it instead looks for the element around the contains parts.
     */
    public String popContent(String content){
        //获取开始标签位置
        Pattern p1=getCpTagPat();
        Pattern p2;
        Matcher m1,m2;
        
        if(contains!=null){
            //先判断是否有多个子表达式
            String[] cc=CTSPLIT.split(contains);
            int len=cc.length;
            int ct=0;
            int idx;
            int pidx=0;
            int fdx=-1;
            boolean mt=false;
            boolean f;
            boolean miss;
            // Each round looks for every part in order, each strictly after the end of the
            // previous one. A part sitting exactly at that end is not counted, and the next round
            // starts from there. A part not found at all ends the search without a cut.
            while (true){
                ct=0;
                miss=false;
                for(int i=0;i<len;i++){
                    String k=cc[i];
                    Pattern p=Pattern.compile(k);
                    Matcher m=p.matcher(content);
                    f=m.find(pidx);
                    idx=f?m.start():-1;
                    if(idx>pidx){
                        if(i==0)fdx=idx;
                        ct++;
                    }else if(idx==-1){
                        miss=true;
                        break;
                    }
                    pidx=m.start()+m.group().length();
                }
                if(ct==len){
                    mt=true;
                    break;
                }
                if(miss){
                    break;
                }
            }
                
            if(!mt){
                return content;
            }
            // si is the last opening tag before the first part that meets the class and id
            // conditions; it is the element taken to hold the contains text.
            String st=content.substring(0,fdx);
            m1=p1.matcher(st);
            int si=-1;
            while(m1.find()){
                si=m1.start();
            }
            if(si==-1){
                return content;
            }
            p1 = getStTagPat();
            m1=p1.matcher(st);
            // pi counts the same-name opening tags after si and before the first part; that many
            // closing tags after the last part belong to inner elements.
            int pi=0;
            int tidx;
            tidx=si+tagName.length();
            while(m1.find(tidx)){
                pi++;

                tidx=m1.start()+m1.group().length();
            }
            
            st=content.substring(pidx);
            p2=getEtTagPat();
            m2=p2.matcher(st);
            int ei=-1;

            // Each closing tag after the last part cancels one counted opening, and the one that
            // drives pi to -1 ends the element. Example: "<div><div>k</div></div>" with contains
            // "k" gives si 5 and pi 0, so the first closing ends it and "<div>k</div>" is
            // returned.
            while(m2.find()){
                tidx=m2.start()+m2.group().length();
                pi--;
                if(pi==-1){
                    ei=tidx;
                    break;
                }
            }
            if(ei==-1){
                return content;
            }
            // Here plen is set to the element's end offset in content, not to its length.
            plen=pidx+ei;
            return content.substring(si, plen);
            
            
        }else{
            p1=getStTagPat();
            m1=p1.matcher(content);
            
           
            // Searching from tagName.length() skips the leading opening tag. Example with tagName
            // "a" and "<a>x<a>y</a>z</a><a>w</a>": the second opening is at 4 and the first
            // closing at 8, which is not earlier. The remaining openings are [17], and the next
            // closing, at 13, lies before 17. The text is therefore cut at 17, giving
            // "<a>x<a>y</a>z</a>".
            if(m1.find(tagName.length())){
                //获取结束标签位置
                p2=getEtTagPat();
                m2=p2.matcher(content);
                int e=-1;
                int x1=m1.start();
                int x2;
                if(m2.find(tagName.length())){
                    x2=m2.start();
                    //结束标签先于下一个开始标签出现 例如<a></a><a>
                    if(x2<x1){
                        e=m2.start()+m2.group().length();
                        content=content.substring(0,e);
                        plen=content.length();
                        return content;
                    }
                }
                // Openings after the second one, in order. Each later closing tag is paired with
                // the next of them, and the first closing that comes before its paired opening, or
                // finds none left, ends the leading element.
                List<Integer> st1=new ArrayList<Integer>();
                while(m1.find()){
                    st1.add(m1.start());
                }
                
                while (m2.find()) {
                    x2=m2.start();
                
                    if(st1.size()==0){
                        content=content.substring(0,x2+m2.group().length());
                        plen=content.length();
                        return content;
                    }
                    x1=st1.remove(0);
                    if(x2<x1){
                        content=content.substring(0,x2+m2.group().length());
                        plen=content.length();
                        return content;
                    }
                    
                }
            }
            return content;
        }
    }
    
    /**
     * Compiled tag patterns are cached by tag name in a static ConcurrentHashMap that is shared by
     * all instances.
     */
    private Pattern getEtTagPat(){
        String key="et_"+tagName;
        Pattern p=pcached.get(key);
        if(p==null){
            p=Pattern.compile("</"+tagName+">",Pattern.CASE_INSENSITIVE|Pattern.DOTALL);
            pcached.put(key, p);
        }
        return p;
    }
    
    /**
     * The optional group only admits attributes after a space, so with tagName "tab" the pattern
     * matches "<tab>" and "<tab x>" but not "<table>"; case is ignored.
     */
    private Pattern getStTagPat(){
        String key="st_"+tagName;
        Pattern p=pcached.get(key);
        if(p==null){
            p=Pattern.compile("<"+tagName+"(?: [^>]*)?>",Pattern.CASE_INSENSITIVE|Pattern.DOTALL);
            pcached.put(key, p);
        }
        return p;
    }
    
    private Pattern getCpTagPat(){
        // The cache key joins tagName, id and classRef with spaces, which neither a tag name nor
        // an id holds, so each combination has its own key.
        String key="cp_"+tagName+" "+id+" "+classRef;
        Pattern p=pcached.get(key);
        if(p==null){
            StringBuilder sb=new StringBuilder();
            sb.append("<").append(tagName);
            if(classRef!=null){
                // The lookaheads let class and id appear in either order, and each value has to
                // fill its quoted attribute value whole: classRef "x" does not match class="x y".
                sb.append("(?= [^>]*class\\s*=\\s*[\"']").append(classRef).append("[\"'])");
            }
            if(id!=null){
                sb.append("(?= [^>]*id\\s*=\\s*[\"']").append(id).append("[\"'])");
            }
            sb.append("[^>]*>");
            p=Pattern.compile(sb.toString(),Pattern.CASE_INSENSITIVE|Pattern.DOTALL);
            pcached.put(key, p);
        }
        return p;
    }
    
    /**
     * Cleans extracted text according to pureType. A null pureType leaves the text as it is. The
     * keywords remove tags in the ways the patterns above describe. Any other value joins the text
     * pieces between tags with that value.
     */
    private String pure(String content) {
        if (TEXT_INNER.equals(pureType)) {
            content = PAT_INNER.matcher(content).replaceAll("");
        }else if(TEXT_DEEP.equals(pureType)){
            content = PAT_DEEP.matcher(content).replaceAll("");
        }else if(TEXT_DEEP_TRIM.equals(pureType)){
            content = PAT_DEEP_TRIM.matcher(content).replaceAll("");
        } else if(pureType!=null){
            // Example with pureType "|": "<b>a</b><i>b</i>" splits into "", "a", "", "b"; the
            // empty pieces are dropped, giving "a|b".
            String[] ss=PAT_DEEP.split(content);
            StringBuffer sb=new StringBuffer();
            for(int i=0;i<ss.length;i++){
                String s=ss[i];
                if(s!=null){
                    if(s.length()>0){
                        sb.append(s).append(pureType);
                    }
                }
            }
            // When every piece is empty, as in text made only of tags, the content is returned
            // with its tags.
            if(sb.length()>0){
                // the trailing separator is removed whole
                sb.setLength(sb.length()-pureType.length());
                content=sb.toString();
            }
        }
        
        return content;
    }


    public boolean isOptional() {
        return isOptional;
    }

    public int getLocale() {
        return locale;
    }

    /**
     * Same effect as setLocale; fetchTag calls it to move the cursor past each hit.
     */
    public void localeTo(int locale) {

        this.locale = locale;
    }


    public String getAttr() {
        return attr;
    }

    public void setAttr(String attr) {
        this.attr = attr;
    }


    public void setTagStart(boolean isTagStart) {
        this.isTagStart = isTagStart;
    }

    public void setTagMatch(boolean isTagMatch) {
        this.isTagMatch = isTagMatch;
    }

    public void setRecHtmlMatch(RecHtmlMatch recHtmlMatch) {
        this.recHtmlMatch = recHtmlMatch;
    }
    public void setTagCatch(boolean isTagCatch) {
        this.isTagCatch = isTagCatch;
    }

    public boolean isOptionalStart() {
        return isOptionalStart;
    }

    public boolean isOptionalEnd() {
        return isOptionalEnd;
    }

    public void setOptionalStart(boolean isOptionalStart) {
        this.isOptionalStart = isOptionalStart;
    }

    public void setOptionalEnd(boolean isOptionalEnd) {
        this.isOptionalEnd = isOptionalEnd;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public String getValue() {
        return value;
    }
    
    public void setValue(String value) {
        this.value = value;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }

    public void setTag(boolean isTag) {
        this.isTag = isTag;
    }

    /**
     * Compiled from getFetchRegex on first use and then kept. No setter clears fetchPat, so fields
     * changed after that first call do not reach the pattern.
     */
    public Pattern getFetchPat() {
        if(fetchPat==null){
           
            fetchPat=Pattern.compile(getFetchRegex(),Pattern.DOTALL);
        }
        return fetchPat;
    }
    
    /**
     * Builds the search pattern for the node's mode, checking in the order attribute catch, tag,
     * regex tag; a node with none of these flags gets an empty pattern.
     */
    public String getFetchRegex(){
        StringBuffer sb=new StringBuffer();
        if (isAttrCatch) {
            sb.append("<").append("(?i:").append(tagName);
            if(classRef!=null){
                sb.append("(?= [^>]*class\\s*=\\s*[\"']").append(classRef).append("[\"'])");
            }
            if(id!=null){
                sb.append("(?= [^>]*id\\s*=\\s*[\"']").append(id).append("[\"'])");
            }
            sb.append("[^>]*");
            // Example with tagName "a", attr "href" and no class or id: <(?i:a[^>]*
            // href\s*=\s*["'](.*?)["'][^>]*)>(.*)</(?i:a)>. The attribute value is group 1 and the
            // inner text group 2, and the attribute needs a space before its name.
            sb.append(" ").append(attr).append("\\s*=\\s*[\"'](.*?)[\"'][^>]*");
            if(isSelfClose()){
                sb.append(")").append("/?>");
            }else{
                sb.append(")").append(">");
                sb.append("(.*)");
                sb.append("</").append("(?i:").append(tagName).append(")").append(">");
            }
        } else if(isTag){
            sb.append("<").append("(?i:").append(tagName);
            if(classRef!=null){
                sb.append("(?= [^>]*class\\s*=\\s*[\"']").append(classRef).append("[\"'])");
            }
            if(id!=null){
                sb.append("(?= [^>]*id\\s*=\\s*[\"']").append(id).append("[\"'])");
            }
            sb.append("[^>]*");

            if(isSelfClose()){
                sb.append(")").append("/?>");
            }else{
                sb.append(")").append(">");
                // A text condition makes group 1 a lazy span that has to contain matchText. With
                // wrap, matchText also has to sit between a ">" and a "<", with only whitespace
                // around it.
                if(isTagMatch){
                    sb.append("(.*?").append(wrap?">\\s*":"")
                    .append("(?:").append(getMatchText()).append(")")
                    .append(wrap?"\\s*<":"")
                    .append(".*?)");
                }else{
                    sb.append("(.*)");
                }
                sb.append("</").append("(?i:").append(tagName).append(")").append(">");
            }
        }else if(isRegexTag){
            if(!isFreeFirst)
            {
                // The node's own regex comes first, so its value is taken from group 1 of the
                // combined pattern.
                catchGroup=1;
                sb.append(getRegex());
                if(isRegCatch){
                    addCatchNode(this);
                }
            }
            if(regexNodes!=null){
                int size=regexNodes.size();
                for(int i=0;i<size;i++){
                    // Example: if the node's own regex holds one group and the first child is an
                    // attribute node, that child's catchGroup is 2, the group of its attribute
                    // value. Counting needs each prefix to compile as a complete regex.
                    RecNode rn=regexNodes.get(i);
                    // the groups before this part come first in the numbering
                    rn.catchGroup=Pattern.compile(sb.toString()).matcher("").groupCount()+1;
                    if(rn.isRegexTag()){
                        sb.append(rn.getRegex());
                    }else{
                        // An optional non-regex child may be absent from a hit; its groups then
                        // stay null.
                        if(rn.isOptional()){
                            sb.append("(?:");
                        }
                        sb.append(rn.getFetchRegex());
                        
                        if(rn.isOptional()){
                            sb.append(")?");
                        }
                    }
                    if(rn.isRegCatch||rn.isAttrCatch){
                        addCatchNode(rn);
                    }
                }
            }
        }
        return sb.toString();
    }
    
    /**
     * Appends without a duplicate check; getFetchRegex calls it each time it runs, and getFetchPat
     * builds that pattern only once per node.
     */
    public void addCatchNode(RecNode catchNode){
        if(catchNodes==null)catchNodes=new ArrayList<RecNode>();
        catchNodes.add(catchNode);
    }

    public List<RecNode> getCatchNodes() {
        return catchNodes;
    }

    public void setCatchNodes(List<RecNode> catchNodes) {
        this.catchNodes = catchNodes;
    }

    public boolean isRegCatch(){
        return isRegCatch;
    }
    
    public void setRegCatch(boolean isRegCatch){
        this.isRegCatch=isRegCatch;
    }
    
    private boolean decoded=false;
    
    /**
     * The stored regex goes through ParseUtilCommon.decodeRegex on the first read only; decoded
     * keeps later reads from decoding the result again.
     */
    public String getRegex() {
        if(!decoded){
            regex=ParseUtilCommon.decodeRegex(regex);
            decoded=true;
        }
        return regex;
    }

    public void setRegex(String regex) {
        this.regex = regex;
    }

    /**
     * These names have no closing tag in the patterns: they end at "/>" or ">", and no inner-text
     * group is read.
     */
    public boolean isSelfClose() {
        return "br".equalsIgnoreCase(tagName)||
                "input".equalsIgnoreCase(tagName)||
                "img".equalsIgnoreCase(tagName);
    }

    public int getRptimes() {
        return rptimes;
    }

    public boolean isAppendTo() {
        return isAppendTo;
    }

    public void setTagName(String tagName) {
        this.tagName = tagName;
    }

    /**
     * A blank match text, or the word "null" in any case, is replaced by .*? and stored, so the
     * tag-match condition then accepts any inner text.
     */
    public String getMatchText() {
        if(matchText==null||matchText.trim().length()<1||matchText.equalsIgnoreCase("null")){
            matchText=".*?";
        }
        return matchText;
    }
    
    public void setMatchText(String matchText) {
        this.matchText = matchText;
    }

    public String getContains() {
        return contains;
    }
    public void setContains(String contains) {
        this.contains = contains;
    }
    public String getTagName() {
        return tagName;
    }

    public void setClassRef(String classRef) {
        this.classRef  = classRef;
    }
    public String getClassRef() {
        return classRef ;
    }


    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setPureType(String pureType) {
        this.pureType=pureType;
    }
    
    public String getPureType(){
        if(pureType!=null){
            SPLIT sp=SPLIT.valueOf(pureType);
            if(sp!=null) pureType=sp.toString();
        }
        return pureType;
    }




    public void setArrayStart(boolean isArrayStart) {
        this.isArrayStart = isArrayStart;
    }

    public boolean isArrayStart() {
        return isArrayStart;
    }

    public void setArraysize(int arraysize) {
        this.arraysize = arraysize;
    }

    public int getArraysize() {
        return arraysize;
    }

    public void setRegexTag(boolean isRegexTag) {
        this.isRegexTag = isRegexTag;
    }

    public boolean isRegexTag() {
        return isRegexTag;
    }

    public void addNode(RecNode node) {
        if(regexNodes==null){
            regexNodes=new ArrayList<RecNode>();
        }
        regexNodes.add(node);
    }

    public void setProcessType(String processType) {
        this.processType=processType;
    }
    
    public String getProcessType(){
        return processType;
    }

    public void setConcatTo(boolean isConcatTo) {
        this.isConcatTo = isConcatTo;
    }

    public void setAppendTo(boolean isAppendTo) {
        this.isAppendTo = isAppendTo;
    }

    public void setRptimes(int rptimes) {
        this.rptimes = rptimes;
    }

    public void setFreeFirst(boolean isFreeFirst) {
        this.isFreeFirst = isFreeFirst;
    }

    public boolean isFreeFirst() {
        return isFreeFirst;
    }

    public void setExcludeVal(String excludeVal) {
        this.excludeVal = excludeVal;
    }

    public Object getExcludeVal() {
        return excludeVal;
    }

    public void setWrap(boolean wrap) {
        this.wrap = wrap;
    }

    public boolean isWrap() {
        return wrap;
    }

    /**
     * Never returns null; an unset spliter reads as an empty string.
     */
    public String getSpliter() {
        return spliter==null?"":spliter;
    }

    public void setSpliter(String spliter) {
        this.spliter = spliter;
    }

    public void setXml(String xml) {
        this.xml = xml;
        
    }
    public String getXml() {
        return xml;
    }

    /**
     * Prints the node's xml, pattern, cursor and at most the first 800 characters of content to
     * standard output. The output is headed by the optional or the error label, chosen by
     * isOptional.
     */
    public void toErrorMsg(String content) {
        System.out.println((isOptional?"无可选值:":"错误:")+"\r\nmatch xml:\r\n"+xml+"\r\nregex:\r\n"+this.fetchPat+"\r\nlocale:"+locale+"\r\ncontent:\r\n"+content.substring(0, Math.min(800, content.length())));
    }

}
