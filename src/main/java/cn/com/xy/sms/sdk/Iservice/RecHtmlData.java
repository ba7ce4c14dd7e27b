/*
 * Holds one recognition template: an id, a prefix, element data types, owners, match rules and
 * keyword filters. filterTemplates checks a message against it. The include and exclude regex
 * strings, compiled lazily into cached Patterns, set vld. Only when vld passes are the named
 * reference regexes run, filling per-name boolean result maps. The Patterns and result maps are
 * marked XBeanFieldAtt ignore, unlike the string and reference fields they are built from.
 */
package cn.com.xy.sms.sdk.Iservice;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.regex.Pattern;

public class RecHtmlData implements Serializable {

	private static final long serialVersionUID = -7892278626550416021L;

	private String id;// 模板ID

	private String prefix;

	private Map<String, String> types;

	private String[] owners;

	private List<RecHtmlMatch> matchs;

	/**
	 * Starts true and is overwritten by every filterTemplates call.
	 */
	private boolean vld = true;

	private String inKeywordString;

	private String exKeywordString;

	private String sceneName;

	/**
	 * Filled on the first getInKeywordPattern call; setInKeywordString does not reset it, so later
	 * changes to the string are not recompiled.
	 */
	@XBeanFieldAtt(ignore = true)
	private Pattern inKeyWordPattern;

	@XBeanFieldAtt(ignore = true)
	private Pattern exKeywordPattern;

	private Map<String, String> inKeywordRefs;

	private Map<String, String> exKeywordRefs;

	/**
	 * Per reference name, true when that regex occurs anywhere in the content.
	 */
	@XBeanFieldAtt(ignore = true)
	private Map<String, Boolean> inKeywordRs;
	/**
	 * Per reference name, true when that regex does not occur, so true means the check passed in
	 * both maps.
	 */
	@XBeanFieldAtt(ignore = true)
	private Map<String, Boolean> exKeywordRs;

	/**
	 * 获取元素名称及其对应的数据类型
	 */
	public Map<String, String> getTypes() {
		return types;
	}

	public Map<String, String> getInKeywordRefs() {
		return inKeywordRefs;
	}

	public void setInKeywordRefs(Map<String, String> inKeywordRefs) {
		this.inKeywordRefs = inKeywordRefs;
	}

	public Map<String, String> getExKeywordRefs() {
		return exKeywordRefs;
	}

	public void setExKeywordRefs(Map<String, String> exKeywordRefs) {
		this.exKeywordRefs = exKeywordRefs;
	}

	public boolean isVld() {
		return vld;
	}

	public void setVld(boolean vld) {
		this.vld = vld;
	}

	public String getExKeywordString() {
		return exKeywordString;
	}

	public void setExKeywordString(String exKeywordString) {
		this.exKeywordString = exKeywordString;
	}

	public String getInKeywordString() {
		return inKeywordString;
	}

	public void setInKeywordString(String inKeywordString) {
		this.inKeywordString = inKeywordString;
	}

	public Pattern getExKeywordPattern() {

		// A null string yields a null Pattern, which validateKeywords treats as no constraint; an
		// invalid regex throws PatternSyntaxException here.
		if (exKeywordPattern == null && exKeywordString != null) {
			exKeywordPattern = Pattern.compile(exKeywordString);
		}
		return exKeywordPattern;

	}

	public Pattern getInKeywordPattern() {

		if (inKeyWordPattern == null && inKeywordString != null) {
			inKeyWordPattern = Pattern.compile(inKeywordString);
		}
		return inKeyWordPattern;

	}

	/**
	 * When vld comes out false, the two result maps are not rebuilt and keep whatever an earlier
	 * call left in them.
	 */
	public void filterTemplates(String content) {

		this.vld = validateKeywords(content, getInKeywordPattern(),
				getExKeywordPattern());
		if (this.vld) {

			// For example, refs {"a": "x|y"} and content "line1\nhas y" build "(?s).*(?:x|y).*",
			// which matches, so "a" maps to true.
			if (inKeywordRefs != null) {
				inKeywordRs = new HashMap<String, Boolean>(
						inKeywordRefs.size());
				for (Entry<String, String> e : inKeywordRefs.entrySet()) {
					// Each reference regex is wrapped as "(?s).*(?:...).*" because String.matches
					// must cover the whole content; the non-capturing group keeps alternations
					// inside it, and (?s) lets "." cross line breaks.
					inKeywordRs.put(e.getKey(),
							content.matches("(?s).*(?:" + e.getValue() + ").*"));
				}
			}

			if (exKeywordRefs != null) {
				exKeywordRs = new HashMap<String, Boolean>(
						exKeywordRefs.size());

				for (Entry<String, String> e : exKeywordRefs.entrySet()) {
					// Negated, so an entry is true only when the exclude regex is absent.
					exKeywordRs.put(e.getKey(),
							!content.matches("(?s).*(?:" + e.getValue() + ").*"));
				}
			}
		}
	}

	private static boolean validateKeywords(String content, Pattern p1,
			Pattern p2) {
		// find searches anywhere in the content. With include "pay" and exclude "refund", "please
		// pay" gives true and "pay refund" gives false.
		return (p1 == null || p1.matcher(content).find())
				&& (p2 == null || !p2.matcher(content).find());
	}

	public List<RecHtmlMatch> getMatchs() {
		return matchs;
	}

	public void setMatchs(List<RecHtmlMatch> matchs) {
		this.matchs = matchs;
	}

	public String[] getOwners() {
		return owners;
	}

	public void setOwners(String[] owners) {
		this.owners = owners;
	}

	public void setSceneName(String sceneName) {
		this.sceneName = sceneName;
	}

	public String getSceneName() {
		return this.sceneName;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getId() {
		return id;
	}

	public void setPrefix(String prefix) {
		this.prefix = prefix;
	}

	public String getPrefix() {
		return prefix;
	}

	public void setTypes(Map<String, String> types) {
		this.types = types;
	}

	/**
	 * Creates the list on first use, so a template built only through addMatch never has a null
	 * matchs.
	 */
	public void addMatch(RecHtmlMatch match) {
		if (matchs == null) {
			matchs = new ArrayList<RecHtmlMatch>();
		}
		matchs.add(match);
	}

	public Map<String, Boolean> getInKeywordRs() {
		return inKeywordRs;
	}

	public void setInKeywordRs(Map<String, Boolean> inKeywordRs) {
		this.inKeywordRs = inKeywordRs;
	}

	public Map<String, Boolean> getExKeywordRs() {
		return exKeywordRs;
	}

	public void setExKeywordRs(Map<String, Boolean> exKeywordRs) {
		this.exKeywordRs = exKeywordRs;
	}

}
