package com.ralvelin.lanroza.model;

/**
 * The reply of "version": the newest version name, what it brings and where to get it.
 */
public class AppUpdate {
    public String version;
    public String description;
    public String url;
}
