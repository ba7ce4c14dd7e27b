package cn.com.xy.sms.sdk.Iservice;

import java.lang.reflect.Field;

/**
 * Called by JSONToBean.doWithFields for each field that its FieldFilter lets through.
 */
public interface FieldCallback {

    /**
     * Runs once for each field the filter accepts.
     */
    void doWith(Field field) throws IllegalArgumentException, IllegalAccessException;
}
