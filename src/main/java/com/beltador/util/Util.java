/*
 * Wraps Thread.sleep so callers need no try block; an interrupt ends the sleep early and the trace
 * is printed.
 */
package com.beltador.util;

/**
 * 通用工具
 */
public class Util {
    /** 休眠指定毫秒，被中断时提前返回 */
    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
}
