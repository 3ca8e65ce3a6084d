/*
 * Debounces clicks per key using state shared by all callers, allowing a call only when more than
 * 500 ms have passed since the last allowed call.
 */
package com.lanroza.utils;

/**
 * 限制点击的时间
 */
public class ClickThrottle {
    private static String lastKey = ""; // 上次的key
    private static long lastCallTime; // 上次调用的时间

    /**
     * 确定此次点击是否生效
     * @param key 指定的键
     * @return 如果允许执行点击事件则返回真
     */
    public static boolean allow(String key){
        if (!lastKey.equals(key)){
            lastCallTime = 0;
        }
        lastKey = key;
        long currTime = System.currentTimeMillis();
        // With one key, calls at 0, 300 and 600 ms give allowed, refused, allowed, because refused
        // calls do not restart the window.
        if (currTime - lastCallTime > 500){
            lastCallTime = currTime;
            return true;
        }else {
            return false;
        }
    }
}
