/*
 * A name with an int position; nothing here checks the position's range.
 */
package com.ralvelin.lanroza.model;

public class WallType {
    public String name;
    public int position;
}
