/*
 * Extracts a verification code and its label from the text of a message or email using a cascade
 * of regular expressions, and tests whether a subject line mentions a code. getVerCode normalizes
 * the text with filter, gives up on empty text or text over 2048 GBK bytes, then calls
 * getTypeAndCode. getTypeAndCode tries the Google "G-" form, then a label followed closely by a
 * code on a cleaned copy, then looser label-before-code and code-before-label patterns, then
 * foreign-language phrasing. It drops any code that still appears more than once. Results are
 * {code, type} arrays or null, and every pattern is a shared static that is compiled once.
 */
package cn.com.xy.sms.sdk.Iservice;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ParseUtilEmailVerCode {

	private static final Pattern	LEFT_DOUBLE_BRACKET_PAT	= Pattern.compile("【【+");
	private static final Pattern	RIGHT_DOUBLE_BRACKET_PAT	= Pattern.compile("】】+");
	/**
	 * Collapses a run of separators to its first one, so "码: ：1234" becomes "码:1234" and the label
	 * patterns need to allow only one separator.
	 */
	private static final Pattern	MULTI_SEPARATOR_PAT			= Pattern.compile("([:： ])[:： ]+");
	/**
	 * After a punctuation mark, swaps a 【…】 block that itself contains punctuation for a colon and
	 * keeps the text before it through "$1".
	 */
	private static final Pattern	SECTION_SPLIT_PAT			= Pattern.compile("([,，。；！!;\\?？][^【,，。；！!;\\?？]*)【(?=[^】]*[,，。；！!;\\?？])[^】]+】");
	private static final Pattern	PAGE_NUM_PAT				= Pattern.compile("[\\(（【]第?\\d/\\d[页章节条]?[\\)）】]");
	/**
	 * Deletes safety-warning phrases, such as "do not tell others" or "valid within N minutes",
	 * together with any 【…】 around them, so that their text cannot compete with the real code.
	 */
	private static final Pattern	WARNING_PAT					= Pattern
																	.compile("(?:【[^】]*?)?(?:"
																			+ "(?:(?:安全|温馨|再次)?(?:提[醒示]|警告|请?注意)[,，：: ])?" //警告
																			+ "(?:[请切]勿[\\u4e00-\\u9fa5]*(?:告[诉之知]他人|[透泄][露密]|任何人|转发|输入|框中|提供给?他人)|\\d{1,3}(?:分钟?|小?时)之?内有效|\\d{1,3}(?:分钟?|小?时)之?后失效|注意保密)" //"请勿..."
																			+ ")(?:[^【]*?】)?|(?:【[^】]*?)?[\\u4e00-\\u9fa5]*不会向[你您]索取[\\u4e00-\\u9fa5]*(?:[^【]*?】)?");		//"不会向你索取..."
	/**
	 * Anchored at the end, so a call strips only the final punctuation or space mark, and a code
	 * ending the message is left with no trailing punctuation.
	 */
	private static final Pattern	TRAILING_PUNCT_PAT			= Pattern.compile("[.。！？!?\\s,，；;\"“”\\-'#]$");
	private static final Pattern	NUMBER_PAT					= Pattern.compile("[0-9\\-]+");
	private static final Pattern	ENGLISH_WORD_PAT			= Pattern.compile("[a-z]+",Pattern.CASE_INSENSITIVE);
   private static final Map<String,String> MAP_EMPTY = new HashMap<String,String>();

	// url


	static String url = "(?:https?://)?"+
	"(?<![@\\w])"+
	"((?:\\d{1,3}\\.){3}\\d{1,3}|(?:[\\-A-Za-z\\d_]+\\.){1,4}[a-z]+)"+
	"(:\\d+)?"+
	"((?:/[\\(\\)'\\+\\.\\*\\-!,A-Za-z\\d_]*)*)"+
	"(\\?(?:[\\-A-Za-z\\d_\\u4e00-\\u9fa5=&%.]+))?";
	static Pattern urlPat = Pattern.compile(url, Pattern.CASE_INSENSITIVE);

	// 金额
	static String	money	= "\\d+(?:.\\d{1,3})?(?:RMB|美元|元|美金|加元|零吉|港元|日元|INR|英镑|韩元|THB|AED|盾|港币|欧元|(?:俄罗斯)?卢布)";
	static Pattern moneyPat	= Pattern.compile(money, Pattern.CASE_INSENSITIVE);

	// 日期
	static String	datetime	= "(?:\\d{2,4}[年\\-/]\\d{1,2}[月\\-/](?:\\d{1,2}日?)?"
	+ "|(?:\\d{2,4}[年\\-/])?\\d{1,2}[月\\-/]\\d{1,2}日?"
	+ "|\\d{1,2}[:：Hh时点分]\\d{1,2}(?:[:：Mm分]\\d{1,2}[秒sS]?)"	//22:33 22:33:33
	+ "|\\d+小时)";
	static Pattern	datetimePat	= Pattern.compile(datetime, Pattern.CASE_INSENSITIVE);


	// 验证码标记格式
	static String	vcRegex			= "(?:验证|认证|交易|激活|兑换|(?:随机|验证|动态|短信|登[录陆]|初始)密|校验|动态|随机|抽奖|验证代|确认|核验|授权|付款|支付|附加|电[子影]|连接)码|(?:短信|动态)口令|(?:短信|动态)?密[令钥]|驗證碼";
	/**
	 * Used only by isVCEmail, with find() and case-insensitive matching, so the word "Compass" in
	 * a subject matches through "pass".
	 */
	static Pattern	vaPa			= Pattern.compile(vcRegex+"|密码|验证|访问|code|pin|pass|password|access", Pattern.CASE_INSENSITIVE);

	/**
	 * Takes 8 digits, 6 digits, 6 alphanumerics, 4 digits or 4 alphanumerics, in that order. The
	 * guards reject a token glued to other code-like characters, for example "12345", where "1234"
	 * is followed by "5". They also reject a token in a separated list of short tokens or one
	 * preceded by "您的".
	 */
	static String	vercodeStrictRegex =  "(?<![\\-\\da-zA-Z#￥$%&*+=]\\s{0,2})(?<!(?:[^\\da-zA-Z_]|^)[\\da-zA-Z]{3,10}[、, \\t.\\-]\\s{0,2}|[您你]的?\\s{0,2})"
	+ "(\\d{8}|\\d{6}|[\\da-zA-Z]{6}|\\d{4}|[\\da-zA-Z]{4})" //8|6|6|4|4
	+ "(?!\\s*[\\-\\da-zA-Z#￥$%&*+=/_]|\\s*[、, \\t.\\-】][\\da-zA-Z]{3,10}(?:[^\\da-zA-Z]|$))";
	static Pattern	vercodeStrictPa			= Pattern.compile(vercodeStrictRegex);

	/**
	 * A looser form of the strict code: any 3–15 alphanumerics, with the same guards but 2–10
	 * character neighbours.
	 */
	static String	vercodeRegex =  "(?<![\\-\\da-zA-Z#￥$%&*+=]\\s{0,2})(?<!(?:[^\\da-zA-Z]|^)[\\da-zA-Z]{2,10}[、, \\t.\\-]\\s{0,2}|[您你]的?\\s{0,2})([\\da-zA-Z]{3,15})(?!\\s*[\\-\\da-zA-Z#￥$%&*+=/_]|\\s*[、, \\t.\\-】][\\da-zA-Z]{2,10}(?:[^\\da-zA-Z]|$))";
	static Pattern	vercodePa			= Pattern.compile(vercodeRegex);

	// 验证码
	static String	codeRegex1	= "("+vcRegex+")(?![编序]号)[^，,;；\\r\\n.。！!【\\[]{0,6}[为是]?[：:, ]?[【(（\\[〔]?"// 验证码内容前 标记词
	+ "(?<!(?:\\.|拨打?|致电?|呼叫|尾号|电话|卡号|已于|登[录陆]|访问|打开|点击|下载|传真至?)[:： ]?)"//排除
	+ vercodeStrictRegex
	+ "[\\])）】〕]?(?![年月日号分秒：:#￥$%&*]|小时|个|的|张|条|万|兆|于\\d)";// 验证码内容后 排除词
	/**
	 * Group 1 is the label, up to six non-punctuation characters may follow it, and group 2 is a
	 * strict code. The lookbehind rejects codes that come straight after phone, card-tail or login
	 * words. The trailing lookahead rejects digits followed by units, as in "2024年".
	 */
	static Pattern	codePa1			= Pattern.compile(codeRegex1);

	/**
	 * Group 1 is the label, which may be followed only by 为/是, a colon and an opening bracket
	 * before group 2, which is a loose 3–15 character code.
	 */
	static String	codeStrictRegex	= "("+vcRegex+")(?![编序]号)[为是]?[：: ]?[【(（\\[〔]?"// -------1  验证码标记词
	+ vercodeRegex
	+ "[\\])）】〕]?(?![年月日号分秒：:#￥$%&*]|小时|个|的|张|条|万|兆)";// 验证码内容后 排除词
	static Pattern	codeStrictPa			= Pattern.compile(codeStrictRegex);

	/**
	 * Code-before-label form, as in "123456是您的验证码". Group 1 is the code and group 2 the label, the
	 * opposite order from codePa1. The text between them may not cross punctuation or 将/会/把.
	 */
	static String	codeRegex2	= "(?<!(?:\\.|拨打?|致电?|呼叫|尾号|号码|电话|卡号|已于|登[录陆]|访问|打开|点击|下载|账[号户]|传真至?|发送至?|[号为是]|至|卡)[:： ]?)[【(（\\[〔 ]?(?" // ----------2 排除
	+ "<!^【)"
	+ vercodeStrictRegex
	+ "(?:[\\])）】〕 ]|[,，]为|(?<=^(?:\\d{8}|\\d{6}|[\\da-zA-Z]{6}|\\d{4}|[\\da-zA-Z]{4}))[，,])?"
	+ "(?![年月日号分秒：:#￥$%&*]|小时|个|的|张|条|万|兆|于\\d)"// 排除验证码后的字符
	+ "(?:[^，,;；\r\n.。！!\\-\\>将会把]*?)"
	+ "("+vcRegex+")(?![\\u4e00-\\u9fa5])";
	static Pattern	codePa2			= Pattern.compile(codeRegex2);	//含有验证码标记词

	static String	corpOutRegex =  "(?:(?:http|https|ftp)://)?(?:[a-zA-Z0-9]{1,30})(?:\\.[a-zA-Z0-9]{1,30}){1,4}(?:[/?][^\\s]+)?"
	+"|\\d{9,}"
	+"|谨防|诈骗|(?:温馨|特别)?提[醒示]|泄露|回复|屏蔽|拨打|[致速]电|成功|下单|订单|自助|本人|保密|确认|呼叫|请勿|勿向|满意|注意|拨打|致电|[编密]码|尾号|卡号|已于|登[录陆]|访问|打开|点击|下载|账[号户]|传真至?|发送至?|号码?[为是]|退订|[,，。；！!;\\{\\}\\?\\(\\)（）：:]|"+datetime+"|第\\d+(?:/\\d+)[页章节条]?$";
	static Pattern	corpOutPa	= Pattern.compile(corpOutRegex, Pattern.CASE_INSENSITIVE);
	// 签名
	static String	signTagFilter	= "([\\[〔「])|([〕\\]」])";
	static Pattern	signTagPa  = Pattern.compile(signTagFilter);
	//短信 分割标记
	static String	splitFilter	= "[、 \\t]";
	static Pattern	splitPa  = Pattern.compile(splitFilter);

	// 清除干扰
	static String	cleanFilter		= "(?:(?:http|https|ftp)://)?(?:[a-zA-Z0-9]{1,30})(?:\\.[a-zA-Z0-9]{1,30}){1,4}(?:[/?][?a-zA-Z\\d&=#%@*$]+)?|[\\d]+年|尾号\\*?[a-zA-Z0-9]+|【[^】]*[^0-9a-zA-Z]+[^】]*】|wifi|wlan";// 干扰词 url ,日期,卡号(尾号 webcome 之类+xxxx),标记
	/**
	 * Its matches are replaced with the placeholder word "干扰". Covered are URLs, years, card tails
	 * after 尾号, bracketed tags with non-alphanumerics, and wifi/wlan. The Chinese placeholder can
	 * neither be read as a code nor join adjacent letters or digits.
	 */
	static Pattern	cleanPa			= Pattern.compile(cleanFilter, Pattern.CASE_INSENSITIVE);

	//结果集的 黑名单过滤
	static String	blackCode		= "wifi|wlan|google|facebook|NSMS|TLSG";
	static Pattern	blackCodePat   = Pattern.compile(blackCode, Pattern.CASE_INSENSITIVE);

    /**
     * When true, getVerCode prints a note to standard output for over-long messages.
     */
    public static boolean isTest = false;


	// G-
	static String	vercodeGoogleRegex = "(?<=[\"“‘']?G-)([0-9]{4,6})(?=[\"”’']?\\s*是您的\\s*Google\\s*("+vcRegex+"))";
	/**
	 * Matches "G-123456 是您的 Google 验证码"; the code must follow "G-", and group 2 captures the
	 * label.
	 */
	static Pattern	vercodeGooglePa  = Pattern.compile(vercodeGoogleRegex, Pattern.CASE_INSENSITIVE);

	static String cpendRegex  = "(?:幼儿园|大中小学|院|[学专驾子女男分东南西北]校|公司|银行卡?|信用卡|集团|酒店|办事处|科技|应用|所|办|(?<![出入胜定格])局|(?<![大客主餐])厅|移动|联通|电信|中心|客栈|站|保险|人寿|餐饮|(?<![上联落收断停])网|地税|在线|娱乐|传媒|[分支]行|物流|快递)$";

	static Pattern	cpendPat  = Pattern.compile(cpendRegex);

	static String	specailSignRegex	= "(?<=[，。,.？?!！\\s<>【\\[\\]】\\{\\}\\-―－—―:：；;@#=\\(\\)（）/“”\"、])(?!.*(?:回复|取消|可以|尊敬|客户|到|提醒|或|及|抽奖|当地|[举包代]办|场所|成[立为]|不|吃|参加|所有|(?:[出进上下]|始发|达到)站|我行|[你我他]们?为|的|请|该|全国|怎么|[出住]院|满意|"+datetime+"|"+money+"))[^，。,.？?!！\\s<>【\\[\\]】\\{\\}\\-―－—―:：；;@#=\\(\\)（）/“”\"、￥$]{2,20}"+cpendRegex;
	static Pattern	specailSignPat  = Pattern.compile(specailSignRegex);
    public static boolean isVCEmail(String subject) {
        return isVCEmail(subject, null, null, null, null);
    }

    /**
     * Reads only the subject: the result is false for a null subject, otherwise whether any label
     * word in vaPa occurs in it.
     */
    public static boolean isVCEmail(String subject, String summary, String fromUser, String xmailer, Map<String, String> extend) {
        boolean f;
        if (subject == null) {
            f = false;
        } else {
            f = vaPa.matcher(subject).find();
        }

        return f;

    }
    /**
     * Returns null when the filtered text is empty or longer than 2048 GBK bytes.
     */
    public static String[] getVerCode(String msg) {
        String[] rs = null;
        msg = filter(msg);
        int len = getMsgLength(msg);
        if (len == 0) {
        } else if (len > 2048) {
        	if(isTest){
        		System.out.print("超长2048");
        	}
        } else {
            rs = getTypeAndCode(msg);
        }
        return rs;
    }

	private static int getMsgLength(String msg) {
		int len;
		try {
			// GBK counts each Chinese character as two bytes, so the limit is about 1024 Chinese
			// characters. Without GBK support the platform charset is used.
			len = msg.getBytes("GBK").length;
		} catch (UnsupportedEncodingException e) {
			len = msg.getBytes().length;
		}
		return len;
	}

	private static String filter(String msg) {
		msg=replace(msg, MULTI_SEPARATOR_PAT, "$1");
		msg=replace(msg, SECTION_SPLIT_PAT, "$1:");
		// The warnings are removed before the trailing-punctuation step, so punctuation left at
		// the end by the removal is stripped as well.
		msg=replace(msg, WARNING_PAT, "");
		msg=replace(msg, TRAILING_PUNCT_PAT, "");
		return msg;
	}

	public static String replace(String msg,Pattern p,String rpt)
    {
        return replace(msg, p, rpt, false);
    }

	/**
	 * Works like Matcher.replaceAll, but firstOnly stops after the first match. rpt is a
	 * replacement template, so "$1" refers to a group and a literal "$" must be escaped. Null
	 * deletes the matches, and the input comes back unchanged when nothing matches.
	 */
	public static String replace(String msg,Pattern p,String rpt,boolean firstOnly){
		Matcher m=p.matcher(msg);
		boolean finded = m.find();
		if (finded) {
	    	if(rpt==null)	rpt="";
	    	StringBuffer sb=new StringBuffer();
			   do {
				   m.appendReplacement(sb, rpt);
				   if (firstOnly) {
					   break;
				   }
			   }
			    while (m.find());
			    m.appendTail(sb);
			    msg=sb.toString();
		}
		return msg;
    }

	private static String[] getTypeAndCode(String msg) {
		String[] rs = null;
		rs=getSpecail(msg);

		if(rs==null){
			Matcher m;
			// Only codeStrictPa and the duplicate scan use the cleaned copy; codePa1 and codePa2
			// run on msg, whose brackets and labels stay intact.
			String temp=cleanPa.matcher(msg).replaceAll("干扰");

			//1
			//验证码类型和验证码
			m = codeStrictPa.matcher(temp);
			if (m.find()) {
				String type = m.group(1);
				String code = m.group(2);
				rs = new String[] { code, type };
			}else{
				/* 是否有 重复提取的的验证码 */
				int cc=0;
				// For codes A, B, A the counter goes 1, 2, 3. On the second A every occurrence of
				// A in msg becomes "重复" and the counter drops to 1. String.replace also changes A
				// inside longer tokens.
				m = vercodeStrictPa.matcher(temp);
				Map<String,String> mp=new HashMap<String,String>();
				while(m.find()){
					String code=m.group(1);
					cc++;
					// A repeated code is replaced in msg, so the later matching can't take it.
					if(cc>1&&mp.containsKey(code)){
						msg=msg.replace(code, "重复");
						cc-=2;
					}
					mp.put(code, null);
				}

				// The first match wins: its group 1 is the label and group 2 the code.
				m = codePa1.matcher(msg);
				if (m.find()) {
					String type = m.group(1);
					String code = m.group(2);
					rs = new String[] { code, type };
				}
				if(rs==null){
					// Only reached when codePa1 found nothing.
					m = codePa2.matcher(msg);
					if (m.find()) {
						String code = m.group(1);
						String type = m.group(2);
						rs = new String[] { code, type };
					}

				}


				//验证码的替代词
				if(rs==null)	rs=getForeignCode(msg);
				// 验证码在消息中出现多次则视为无效
				if(rs!=null){
					// Counts occurrences of the code in msg, starting each search one past the
					// last hit. A second hit, even inside a longer number such as "12345" for
					// "1234", discards the result.
					int x=-1;
					int c=0;
					while(true){
						x=msg.indexOf(rs[0],x+1);
						if(x==-1){
							break;
						}else{
							c++;
							if(c>1){
								rs=null;
								break;
							}
						}

					}
				}


			}

		}

		return rs;
	}

	/**
	 * Handles only the Google "G-" form and returns null otherwise.
	 */
	private static String[] getSpecail(String msg) {
		String[] rs=null;
		//G-
		Matcher	m			= vercodeGooglePa.matcher(msg);
		boolean finded = m.find();
		if (finded) {
			String code = m.group(1);
			String type = m.group(2);
			rs = new String[] { code, type };
		}
		return rs;
	}
	/**
	 * Foreign and English phrasings such as "code: X", "X is your code" or "enter X into". Each of
	 * the five alternatives captures its code in its own group, 1 through 5, and each group is
	 * required within its branch.
	 */
	private static Pattern   foreignPat  = Pattern.compile("(?i)(?:(?:\\s|^)(?:code|pin|pass|password|Codigo|код подтверждения|Passwort|شفرة\\s+.+?)(?:(?:\\s+(?:for|as|de)\\s.+?)?(?:\\s+(?:ist?|est|le)|[:：])\\s*[:：]?\\s*[：:]*\\s*|\\s+)[\\(【\\[]?([a-z]{0,10}[\\d\\-]{1,7}[\\da-z]{0,10})[\\]】\\)]?(?:[^a-z\\d]|$))|[\\(【\\[]?([a-z]{0,10}[\\d\\-]{3,7})[\\]】\\)]?(?:\\s+(?:is your|est?|é|Use this)(?:\\s.+?)?)\\s+(?:code|OTP|pass|password|codigo|código)(?:[^a-z\\d]|$)|enter\\s+[\\(【\\[]?([a-z]{0,10}[\\d\\-]{3,7})[\\]】\\)]?\\s+into"+
			"|(?:here\\s+.+?)(?:(?:code|pin|pass|password)\\s+.+?)(?:\\s+(?:for|as|de|to|login)\\s.+?)?[:：]\\s*[\\(【\\[]?([a-z]{0,10}[\\d\\-]{1,7}[\\da-z]{0,10})[\\]】\\)]?(?:[^a-z\\d]|$)"+
			"|(?:\\s+(?:verification code)\\s*.+?)\\s*[：: ]\\s*[【(（\\[〔]?(?<![\\-\\da-zA-Z#￥$%&*+=]\\s{0,2})([\\da-zA-Z]{3,15})(?!\\s*[\\-\\da-zA-Z#￥$%&*+=/_]|\\s*[、, \t.\\-】][\\da-zA-Z]{2,10}(?:[^\\da-zA-Z]|$))[\\])）】〕]?",
			Pattern.CASE_INSENSITIVE);
	private static String[] getForeignCode(String msg){
		Matcher m=foreignPat.matcher(msg);
		if(m.find()){
			String code=null;
			int i=1;
			// Returns the first group that is non-null. Any match fills exactly one group, and the
			// type is always reported as "code".
			for(;i<=m.groupCount();i++){
				code=m.group(i);
				if(code!=null)	break;
			}
			return new String[]{code,"code"};
		}
		return null;
	}

}
