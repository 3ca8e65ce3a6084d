/*
 * Holds one upload's ids, word, language and status strings plus an int time.
 */
package com.ralvelin.lanroza.model;

public class UploadData {
    public String sid;
    public String lang;
    public String word;
    public String cid;
    public String finished;

    public String error;
    public int time;

    public String type;
    public String sort;
}
