package cn.com.xy.sms.sdk.Iservice;

/**
 * 纯文本处理类型, see RecNode.TEXT_INNER, TEXT_DEEP and TEXT_DEEP_TRIM
 */
public enum SPLIT {
    /**
     * The names are the template's pureType values "inner", "deep" and "trim".
     */
    inner, deep, trim
}
