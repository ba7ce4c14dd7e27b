package cn.com.xy.sms.sdk.Iservice;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * How JSONToBean fills an annotated field: the JSON key (alias), the setter's name and parameter
 * type, or that the field is left alone (ignore). An annotated field without a matching setter is
 * set directly.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface XBeanFieldAtt {

    /**
     * With an alias set, "nick" fills the field even when the JSON also holds "alias".
     */
    String alias() default "";

    /**
     * Empty means the usual setter name built from the field name.
     */
    String targetSetMethod() default "";

    /**
     * Object.class means not set: the field's own type is used.
     */
    Class<?> setType() default Object.class;

    /**
     * True leaves the field untouched even when the JSON has its key and the class has a setter.
     */
    boolean ignore() default false;
}
