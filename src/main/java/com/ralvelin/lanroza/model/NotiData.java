/*
 * Notification payload: an id, the object it refers to, content and a timeline string.
 */
package com.ralvelin.lanroza.model;

public class NotiData {
    public String nid;
    public String obj_id;
    public String obj_type;
    public String obj_title;
    public String obj_desc;
    public String content;
    public String timeline;
}
