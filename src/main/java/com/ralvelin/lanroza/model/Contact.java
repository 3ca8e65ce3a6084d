package com.ralvelin.lanroza.model;

/**
 * Basic profile of a chat partner, as contacts_basic_info returns it.
 */
public class Contact {
	public String nickname;
	public String avatar;
}
