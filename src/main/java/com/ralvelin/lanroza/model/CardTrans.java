package com.ralvelin.lanroza.model;

/**
 * One user's translation of a voice card. Every field is a string; gender is "M" for male,
 * isowner and is_vip are "1" when set.
 */
public class CardTrans {
	public String tr_id;
	public String card_id;
	public String uid;
	public String nickname;
	public String avatar;
	public String gender;
	public String is_vip;
	public String isowner;
	public String content;
	public String edit_time;
}
