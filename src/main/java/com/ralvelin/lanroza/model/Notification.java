/*
 * Pairs a NotiData payload with a time string.
 */
package com.ralvelin.lanroza.model;

public class Notification {
    public NotiData data;
    public String time;

}
