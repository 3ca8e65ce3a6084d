package com.ralvelin.lanroza.model;

/**
 * An uploaded chat file: its URL, and the thumbnail and scale (height / width) of a photo or the
 * duration of a voice message.
 */
public class ChatMedia {
	public String url;
	public String thumb;
	public String scale;
	public String duration;
}
