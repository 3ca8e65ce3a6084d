/*
 * An int type code paired with its type_name string.
 */
package com.ralvelin.lanroza.model;

/**
 * 词本类型信息
 */
public class WordType {
    public int type;
    public String type_name;
}
