/*
 * Parcelable voice card joined with author and album details: text content, audio reference,
 * duration, waveform, counters, timestamps, the author's nickname, avatar and VIP flag, and
 * per-viewer fields such as like_flag and like_time. Every field, numbers included, is a string,
 * so callers parse counts themselves.
 */
package com.ralvelin.lanroza.model;

import android.os.Parcel;
import android.os.Parcelable;

public class UserVoiceCard implements Parcelable {
	public String card_id;
	public String content;
	public String audio;
	public String duration;
	public String lang;
	public String waveform;
	public String source;
	public String status;
	public String uid;
	public String album_id;
	public String sort;
	public String type;
	public String play_count;
	public String like_count;
	public String trans_count;
	public String post_time;
	public String edit_time;
	public String avatar;
	public String gender;
	public String nickname;
	public String is_vip;
	public String album_title;
	public String like_flag;
	public String rtime;
	public String is_hot;
    public String like_time;

	/**
	 * Reads all 26 strings in the same order writeToParcel writes them, card_id first and
	 * like_time last; since a Parcel carries no field names, a field read out of turn silently
	 * takes its neighbour's value.
	 */
	protected UserVoiceCard(Parcel in) {
		card_id = in.readString();
		content = in.readString();
		audio = in.readString();
		duration = in.readString();
		lang = in.readString();
		waveform = in.readString();
		source = in.readString();
		status = in.readString();
		uid = in.readString();
		album_id = in.readString();
		sort = in.readString();
		type = in.readString();
		play_count = in.readString();
		like_count = in.readString();
		trans_count = in.readString();
		post_time = in.readString();
		edit_time = in.readString();
		avatar = in.readString();
		gender = in.readString();
		nickname = in.readString();
		is_vip = in.readString();
		album_title = in.readString();
		like_flag = in.readString();
		rtime = in.readString();
		is_hot = in.readString();
		like_time = in.readString();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(card_id);
		dest.writeString(content);
		dest.writeString(audio);
		dest.writeString(duration);
		dest.writeString(lang);
		dest.writeString(waveform);
		dest.writeString(source);
		dest.writeString(status);
		dest.writeString(uid);
		dest.writeString(album_id);
		dest.writeString(sort);
		dest.writeString(type);
		dest.writeString(play_count);
		dest.writeString(like_count);
		dest.writeString(trans_count);
		dest.writeString(post_time);
		dest.writeString(edit_time);
		dest.writeString(avatar);
		dest.writeString(gender);
		dest.writeString(nickname);
		dest.writeString(is_vip);
		dest.writeString(album_title);
		dest.writeString(like_flag);
		dest.writeString(rtime);
		dest.writeString(is_hot);
		dest.writeString(like_time);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Android uses CREATOR to rebuild single cards and arrays of cards, for example when a list of
	 * cards is put in an Intent.
	 */
	public static final Creator<UserVoiceCard> CREATOR = new Creator<UserVoiceCard>() {
		@Override
		public UserVoiceCard createFromParcel(Parcel in) {
			return new UserVoiceCard(in);
		}

		@Override
		public UserVoiceCard[] newArray(int size) {
			return new UserVoiceCard[size];
		}
	};
}
