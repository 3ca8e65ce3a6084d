/*
 * Generic response envelope of code, msg, data and info; code starts at -1 until set.
 */
package com.ralvelin.lanroza.model;

import java.util.Map;

public class JSONResult<T> {
    public int code;
    public String msg;
    public T data;
    public Map<String, Object> info;

    public JSONResult() {
        super();
        code = -1;
    }
}
