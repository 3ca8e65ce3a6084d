/*
 * Pairs an int type and a title string with one WordBook entry.
 */
package com.ralvelin.lanroza.model;

public class WordItem {
    public int type;
    public String tit;
    public WordBook wordbook;
}
