/*
 * isBlank treats null, "" and strings that trim to nothing as blank; notBlank is its exact
 * negation.
 */
package com.beltador.util;

/**
 * 字符串工具
 */
public class StrKit {
    /** 为空或只有空白 */
    public static boolean isBlank(String str) {
        return str == null || str.trim().length() == 0;
    }

    /** 不为空且不只有空白 */
    public static boolean notBlank(String str) {
        return !isBlank(str);
    }
}
