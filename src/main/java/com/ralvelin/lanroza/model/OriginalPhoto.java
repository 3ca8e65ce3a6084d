/*
 * Holds a photo URL with an int flag.
 */
package com.ralvelin.lanroza.model;

public class OriginalPhoto {
    public String url;
    public int flag;
}
