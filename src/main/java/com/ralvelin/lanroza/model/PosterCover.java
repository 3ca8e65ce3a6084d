/*
 * Holds small and large photo strings for a poster cover.
 */
package com.ralvelin.lanroza.model;

public class PosterCover {
    public String photo_small;

    public String photo_large;
}
