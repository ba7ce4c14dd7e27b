package cn.com.xy.sms.sdk.Iservice;

import java.io.Serializable;
import java.util.List;

/**
 * One match of a template: the nodes walked in order, and the keyword references that must hold
 * (inKeywordRef) or must not (exKeywordRef) for it to be tried, comma separated keys of
 * RecHtmlData's inKeywordRefs and exKeywordRefs.
 */
public class RecHtmlMatch implements Serializable {

    /**
     * Serialized matches written with a different value will not deserialize.
     */
    private static final long serialVersionUID = 5361428876023985542L;

    /**
     * Reported in the parse result under the key "mactchs_id".
     */
    private String id;

    private List<RecNode> recNodes;

    /**
     * A match without refs is always tried. ParseHtmlUtilTest shows the first match that succeeds
     * is the one reported.
     */
    private String inKeywordRef;

    private String exKeywordRef;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public List<RecNode> getRecNodes() {
        return recNodes;
    }

    public void setRecNodes(List<RecNode> recNodes) {
        this.recNodes = recNodes;
    }

    public String getInKeywordRef() {
        return inKeywordRef;
    }

    public void setInKeywordRef(String inKeywordRef) {
        this.inKeywordRef = inKeywordRef;
    }

    public String getExKeywordRef() {
        return exKeywordRef;
    }

    public void setExKeywordRef(String exKeywordRef) {
        this.exKeywordRef = exKeywordRef;
    }
}
