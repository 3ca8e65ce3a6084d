/*
 * Holds one sentence's text, translation, timing and status values, keyed by sentence and lesson
 * ids; every field is a string.
 */
package com.ralvelin.lanroza.model;

public class Sentence {
    public String sentence_id;
    public String lesson_id;
    public String update_time;
    public String content;
    public String trans_cn;
    public String one_words;
    public String error_indices;
    public String backed;
    public String visible_words;
    public String lang;
    public String finished;
    public String upload;
    public String start;

    public String end;

    public String record_audio;
}
