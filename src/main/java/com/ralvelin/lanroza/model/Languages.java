/*
 * Plain holder of a language's name, alias, id and two string settings.
 */
package com.ralvelin.lanroza.model;

public class Languages {
    public String name;
    public String alias;
    public String lang_id;
    public String on;
    public String align;
}
