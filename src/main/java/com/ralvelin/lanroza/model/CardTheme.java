package com.ralvelin.lanroza.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A card theme: the id the card list is filtered by and the name shown as the title.
 */
public class CardTheme implements Parcelable {
	public String theme_id;
	public String theme_name;

	public CardTheme() {
	}

	protected CardTheme(Parcel in) {
		theme_id = in.readString();
		theme_name = in.readString();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(theme_id);
		dest.writeString(theme_name);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public static final Creator<CardTheme> CREATOR = new Creator<CardTheme>() {
		@Override
		public CardTheme createFromParcel(Parcel in) {
			return new CardTheme(in);
		}

		@Override
		public CardTheme[] newArray(int size) {
			return new CardTheme[size];
		}
	};
}
