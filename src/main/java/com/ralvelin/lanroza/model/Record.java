/*
 * Links a sentence id and user id to a file and a recorded string.
 */
package com.ralvelin.lanroza.model;

public class Record {
    public String sentence_id;
    public String uid;
    public String file;
    public String recorded;
}
