/*
 * Groups a list of WordBook entries under one int type.
 */
package com.ralvelin.lanroza.model;

import java.util.List;

public class WordBookList {
    public int type;
    public List<WordBook> wordslist;
}
