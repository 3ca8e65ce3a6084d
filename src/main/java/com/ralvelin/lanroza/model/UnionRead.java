/*
 * Holds a content string with its lang and rid.
 */
package com.ralvelin.lanroza.model;

public class UnionRead {
    public String content;
    public String lang;
    public String rid;
}
