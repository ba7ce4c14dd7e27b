package cn.com.xy.sms.sdk.Iservice;

import java.lang.reflect.Field;

/**
 * Decides which fields JSONToBean.doWithFields hands to its FieldCallback.
 */
public interface FieldFilter {

    /**
     * True passes the field to the callback, false skips it.
     */
    boolean matches(Field field);
}
