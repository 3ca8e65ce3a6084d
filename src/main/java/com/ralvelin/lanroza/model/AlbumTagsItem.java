package com.ralvelin.lanroza.model;

/**
 * One album tag.
 */
public class AlbumTagsItem {
	public String name;
}
