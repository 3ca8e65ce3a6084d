package com.ralvelin.lanroza.model;

import java.util.List;

/**
 * A named group of album tags.
 */
public class AlbumTags {
	public String gname;
	public List<AlbumTagsItem> tags;
}
