/*
 * Routes an email to parsing templates chosen by sender and caches the templates by class. Unit
 * names come from a scanner class. The template class for each unit is loaded by name from
 * DexUtil's class map, its dex class loader or this class's own loader, and is called by
 * reflection. Its getRecerJson gives the JSON that ParseHtmlUtil.getRecer turns into a
 * RecHtmlData. init fills the cache for the chosen owners and uses initMt as both a flag and a
 * monitor, so only one init runs at a time and other callers wait up to 20 seconds. parseEmail
 * waits on that monitor when a template is missing during init, then tries the sender's units in
 * order until one gives a non-empty result.
 */
package cn.com.xy.sms.sdk.Iservice;

import cn.com.xy.sms.sdk.dex.DexUtil;

import java.io.BufferedReader;
import java.io.StringReader;
import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

public class ParseUtilEmail {
    /**
     * Log tag passed to ParseUtilCommon.errorLog.
     */
    static String TAG               = "SAMPLEVENDOR ParseUtilCommon";

    /**
     * Built from ParseUtilCommon's package plus a dot, so all reflective class names resolve in
     * that package.
     */
    final public static String PACKAGE_NAME = ParseUtilCommon.class.getPackage().getName() + ".";

    /**
     * A unit name is appended to this prefix, so unit "X" loads class PACKAGE_NAME +
     * "ParseEmailX".
     */
    static final String CLASS_NAME_PRE    = PACKAGE_NAME + "ParseEmail";
    
    static final String CLASS_EMSCANNER    = PACKAGE_NAME + "EmailScanner";
    
    static final String CLASS_PARSE_UTIL_EMAIL_MAPPING    = PACKAGE_NAME + "ParseUtilEmailMapping";

    /**
     * Concurrent so parseEmail can read it without locking. Only init puts entries in.
     */
    static Map<Class, RecHtmlData> cached       = new ConcurrentHashMap<Class, RecHtmlData>();

    /**
     * True while an init is running. It is also the object callers wait on until init finishes.
     */
    static AtomicBoolean initMt     = new AtomicBoolean(false);

    /**
     * Set after a complete init. A later failed init returns this value, so an earlier success
     * still counts.
     */
    static boolean inited           = false;

    public static boolean isVCEmail(String subject) {
        return isVCEmail(subject, null, null, null, null);
    }

    public static boolean isVCEmail(String subject, String body, String fromUser, String xmailer,
            Map<String, String> extend) {
        return ParseUtilEmailVerCode.isVCEmail(subject, body, fromUser, xmailer, extend);
    }

    public static Map<String, Object> parseVerCode(String fromUser, String content, String subject,
            Map<String, String> extend) {
        return ParseHtmlUtil.parseVerCode(content);
    }

    public static Map<String, Object> parseEmail(String fromUser, String content, Map<String, String> extend) {
        // The subject is read from the EM_SUBJECT key of extend.
        String subject = extend == null ? null : extend.get("EM_SUBJECT");
        return parseEmail(fromUser, content, subject, extend);
    }

    /**
     * extend may be null; ALLOW_PERSONAL is then false. Units are tried in order, and the first one
     * that gives a non-empty result wins. Any error is logged and gives null.
     */
    public static Map<String, Object> parseEmail(String fromUser, String content, String subject, Map<String, String> extend) {
        try {
            // The content is passed to the scanner as its second argument together with the
            // sender.
            List<String> units = getUnits(fromUser, content, extend != null && Boolean.parseBoolean(extend.get("ALLOW_PERSONAL")));
            if (units == null || units.isEmpty()) {
                return null;
            }
            // plain text is wrapped line by line so the HTML rules can match it
            if (!content.contains("</html>") && !content.contains("</body>") && !content.contains("</HTML>")
                    && !content.contains("</BODY>") && !content.contains("</div>") && !content.contains("</DIV>")
                    && !content.contains("</table>") && !content.contains("</TABLE>")) {
                StringReader sr = new StringReader(content);
                BufferedReader br = new BufferedReader(sr);
                String line = br.readLine();
                StringBuilder sb = new StringBuilder();
                while (line != null) {
                    sb.append("<div>").append(line).append("</div>");
                    line = br.readLine();
                }
                content = sb.toString();
            }
            Map<String, Object> rsm = null;
            for (String unit : units) {
                Class cls = getClass(CLASS_NAME_PRE + unit);
                if (cls == null) {
                    continue;
                }
                RecHtmlData data = cached.get(cls);
                if (data == null) {
                    // When init is still running, this waits for it (up to 20 seconds) and looks
                    // in the cache again instead of loading the template by reflection at the same
                    // time.
                    if(initMt.get()){
                        synchronized (initMt) {
                            if(initMt.get()){
                                initMt.wait(20000);
                            }
                        }
                    }
                    data = cached.get(cls);
                    if (data == null) {
                        Method method = cls.getMethod("getRecerJson");
                        // getRecerJson is static, so the target passed to invoke is ignored.
                        String json = (String) method.invoke(cls);
                        if (json != null) {
                            // A template built here is used for this call only and is not put into
                            // the cache.
                            data = ParseHtmlUtil.getRecer(json);
                        }
                    }
                }
                // A unit whose getRecerJson returns null has no template and is passed over.
                if (data == null) {
                    continue;
                }
                // parse keeps its state in the template, so a cached template is used by one
                // thread at a time
                synchronized (data) {
                    rsm = ParseHtmlUtil.parse(fromUser, content, extend, data);
                }
                if (rsm != null && !rsm.isEmpty()) {
                    break;
                }

            }

            return rsm;
        } catch (Throwable e) {
            ParseUtilCommon.errorLog(TAG, e.getMessage(), e);
        }
        return null;
    }

    public static boolean initAll() {
        return init(null);
    }

    public static boolean init(Set<String> cts) {
        boolean v = true;
        // A caller that loses the compare-and-set waits for the running init and returns true
        // without knowing how that init ended.
        if(!initMt.compareAndSet(false, true)){
            synchronized (initMt) {
                try {
                    if(initMt.get()){
                        initMt.wait(20000);
                    }
                } catch (Throwable e) {}
            }
            return v;
        }
        
        try {
            // initClass runs before the units are read, and its own errors are logged without
            // stopping init.
            initClass();
            Map<String, List<String>> ownerunits = getAllUnits();
            Set<String> units = scanUnits(cts, ownerunits);
            for (String unit : units) {
                Class cls = getClass(CLASS_NAME_PRE + unit);
                if (cls == null) {
                    continue;
                }
                RecHtmlData data = cached.get(cls);
                if (data == null) {

                    Method method = cls.getMethod("getRecerJson");
                    String json = (String) method.invoke(cls);
                    // A unit with no JSON is left out of the cache.
                    if (json == null) {
                        continue;
                    }
                    data = ParseHtmlUtil.getRecer(json);
                    cached.put(cls, data);
                }
            }
            inited = true;
        } catch (Throwable e) {
            v = inited;
            ParseUtilCommon.errorLog(TAG, e.getMessage(), e);
        }finally{
            synchronized (initMt) {
                initMt.set(false);
                initMt.notifyAll();
            }
        }
        return v;
    }

    /**
     * After clearing, parseEmail builds each template again on every call until init refills the
     * cache.
     */
    public static void cleanCache() {
        cached.clear();
    }
    
    /**
     * Calls the mapping class's static packedGroupService with "" if that class can be loaded. Any
     * error is logged and swallowed.
     */
    private static void initClass (){
        try {
            Class<?> cls = getClass(CLASS_PARSE_UTIL_EMAIL_MAPPING);
            if(cls != null){
                final Method method = cls.getMethod("packedGroupService",
                        String.class);
                method.invoke(cls, new Object[]{""});
            }
        } catch (Throwable e) {
            ParseUtilCommon.errorLog(TAG, "initClass error:" + e.getMessage(), e);
        }
    }

    @SuppressWarnings("unchecked")
    private static Map<String, List<String>> getAllUnits() throws Throwable {
        Class cls = getClass(CLASS_EMSCANNER);
        Method method = cls.getMethod("getAllUnits");
        return (Map<String, List<String>>) method.invoke(cls);
    }

    /**
     * A null or empty cts means every owner. Owner names are looked up lowercased. An owner with
     * no unit list adds nothing.
     */
    static Set<String> scanUnits(Set<String> cts, Map<String, List<String>> ownerunits) {
        Set<String> set = (cts == null || cts.isEmpty()) ? ownerunits.keySet() : cts;
        // A HashSet merges units shared by several owners and keeps no order.
        Set<String> result = new HashSet<String>();
        for (String s : set) {
            List<String> units = ownerunits.get(s.toLowerCase());
            if (units != null) {
                result.addAll(units);
            }
        }

        return result;
    }

    /**
     * True only when the lowercased sender is an owner key in the scanner's map. Any error is
     * logged and gives false.
     */
    public static boolean canRec(String fromUser, Map<String, Object> extend) {
        try {
            Map<String, List<String>> units = getAllUnits();
            return units != null && fromUser != null && units.containsKey(fromUser.toLowerCase());
        } catch (Throwable e) {
            ParseUtilCommon.errorLog(TAG, e.getMessage(), e);
        }
        return false;
    }

    /**
     * The sender's units as an array, or null when the scanner lookup failed.
     */
    public static String[] getAllowScenes(String fromUser, Map<String, Object> extend) {
        List<String> scenes = getUnits(fromUser);
        return scenes == null ? null : scenes.toArray(new String[scenes.size()]);
    }

    /**
     * The DexUtil class map is tried first. On a miss the class is loaded through the dex class
     * loader, or through this class's loader when there is none. A load failure is logged and
     * gives null, and callers skip that unit.
     */
    private static Class getClass(String name) {
        Class cls = DexUtil.getClassBymap(null, name);
        if (cls == null) {
            ClassLoader loader = DexUtil.getDexClassLoader();

            if (loader == null) {
                loader = ParseUtilEmail.class.getClassLoader();
            }
        try {
            cls = loader.loadClass(name);
        } catch (Throwable e) {
            ParseUtilCommon.errorLog(TAG, e.getMessage(), e);
        }
        }
        return cls;
    }
    
    @SuppressWarnings("unchecked")
    private static List<String> getUnits(String fromUser) {
        List<String> units = null;
        try {

            Class cls = getClass(CLASS_EMSCANNER);
            Method method = cls.getMethod("getOwnerUnits", String.class);

            units = (List<String>) method.invoke(cls, fromUser);
        } catch (Throwable e) {
            ParseUtilCommon.errorLog(TAG, e.getMessage(), e);
        }
        return units;
    }
    
    @SuppressWarnings("unchecked")
    private static List<String> getUnits(String fromUser, String auxchar, boolean usePersonal) {
        List<String> units = null;
        try {

            Class cls = getClass(CLASS_EMSCANNER);
            Method method = cls.getMethod("getOwnerUnits", String.class, String.class, boolean.class);

            units = (List<String>) method.invoke(cls, fromUser, auxchar, usePersonal);
        } catch (Throwable e) {
            ParseUtilCommon.errorLog(TAG, e.getMessage(), e);
        }
        return units;
    }
}
