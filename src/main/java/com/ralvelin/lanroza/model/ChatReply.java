package com.ralvelin.lanroza.model;

/**
 * Message counts of a chat: received (r_count) and sent (s_count), as integer strings.
 */
public class ChatReply {
	public String r_count;
	public String s_count;
}
