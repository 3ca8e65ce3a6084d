package com.ralvelin.lanroza.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * An album of voice cards. Every field is a string, counts and flags included; callers parse
 * them where they need a number.
 */
public class CardAlbum implements Parcelable {
	public String album_id;
	public String title;
	public String cover;
	public String cover_thumb;
	public String card_count;
	public String fav_count;
	public String fav_flag;
	public String flag;
	public String uid;
	public String tags;

	public CardAlbum() {
	}

	protected CardAlbum(Parcel in) {
		album_id = in.readString();
		title = in.readString();
		cover = in.readString();
		cover_thumb = in.readString();
		card_count = in.readString();
		fav_count = in.readString();
		fav_flag = in.readString();
		flag = in.readString();
		uid = in.readString();
		tags = in.readString();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Same order as the Parcel constructor.
		dest.writeString(album_id);
		dest.writeString(title);
		dest.writeString(cover);
		dest.writeString(cover_thumb);
		dest.writeString(card_count);
		dest.writeString(fav_count);
		dest.writeString(fav_flag);
		dest.writeString(flag);
		dest.writeString(uid);
		dest.writeString(tags);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public static final Creator<CardAlbum> CREATOR = new Creator<CardAlbum>() {
		@Override
		public CardAlbum createFromParcel(Parcel in) {
			return new CardAlbum(in);
		}

		@Override
		public CardAlbum[] newArray(int size) {
			return new CardAlbum[size];
		}
	};
}
