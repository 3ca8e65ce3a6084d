/*
 * Grammar note with course, lesson and sentence identifiers; every field is a plain string.
 */
package com.ralvelin.lanroza.model;

public class UserGrammar {
    public String course_name;
    public String lesson_title;
    public String grammar_title;
    public String grammar_detail;
    public String sentence_id;
    public String lesson_id;
    public String content;
    public String flag;
}
