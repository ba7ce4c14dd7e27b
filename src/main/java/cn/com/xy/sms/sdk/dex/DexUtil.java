package cn.com.xy.sms.sdk.dex;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Loads the parse units by class name. In this build the units ship inside the library, so the
 * loader is the one that loaded this class.
 */
public class DexUtil {

    /**
     * Shared by all threads. A failed load is not recorded, so each later call tries again.
     */
    private static Map<String, Class> classMap = new ConcurrentHashMap<String, Class>();

    /**
     * The class named name from map (DexUtil's own when map is null), loaded and recorded there
     * when absent; null when it can't be loaded.
     */
    public static Class getClassBymap(Map<String, Class> map, String name) {
        if (map == null) {
            map = classMap;
        }
        Class cls = map.get(name);
        if (cls == null) {
            try {
                cls = getDexClassLoader().loadClass(name);
                map.put(name, cls);
            } catch (Throwable e) {
                return null;
            }
        }
        return cls;
    }

    public static ClassLoader getDexClassLoader() {
        return DexUtil.class.getClassLoader();
    }
}
