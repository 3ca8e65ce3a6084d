/*
 * Short user profile holder; every field, counts included, is a string.
 */
package com.ralvelin.lanroza.model;

public class UserBrief {
    public String nickname;
	public String gem_num;
	public String avatar;
	public String photo_num;
	public String is_vip;
	public String gender;
}
