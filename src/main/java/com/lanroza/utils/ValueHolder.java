/*
 * Mutable holder for one text value and a list of strings, both starting empty.
 */
package com.lanroza.utils;

import java.util.ArrayList;
import java.util.List;

/**
 * 辅助类
 */
public class ValueHolder {
    public String text = "";
    public List<String> items = new ArrayList<>();
}
