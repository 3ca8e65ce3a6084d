/*
 * Parcelable photo record with thumbnail, photo, photo_id and owner uid as strings, so it can be
 * passed in Intents and Bundles.
 */
package com.ralvelin.lanroza.model;

import android.os.Parcel;
import android.os.Parcelable;

public class UserPhoto implements Parcelable {
	public String thumb;
	public String photo;
	public String photo_id;
	public String uid;

	/**
	 * Reads the four strings in the order writeToParcel writes them; changing one order without
	 * the other shifts values into the wrong fields.
	 */
	protected UserPhoto(Parcel in) {
		thumb = in.readString();
		photo = in.readString();
		photo_id = in.readString();
		uid = in.readString();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(thumb);
		dest.writeString(photo);
		dest.writeString(photo_id);
		dest.writeString(uid);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Android calls CREATOR to rebuild instances from a Parcel.
	 */
	public static final Creator<UserPhoto> CREATOR = new Creator<UserPhoto>() {
		@Override
		public UserPhoto createFromParcel(Parcel in) {
			return new UserPhoto(in);
		}

		@Override
		public UserPhoto[] newArray(int size) {
			return new UserPhoto[size];
		}
	};
}
