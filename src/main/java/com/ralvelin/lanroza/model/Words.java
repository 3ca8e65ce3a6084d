/*
 * One word with its content, the user's input and two boolean flags.
 */
package com.ralvelin.lanroza.model;

public class Words {
    public String word; // 单词
    public String content;
    public boolean is_error;
    public boolean is_sign;
    public String input_content;
}
