/*
 * Parcelable string record that pairs a tid and uid with an end date, validity value, creation
 * time, service price and pid, and a nickname and avatar.
 */
package com.ralvelin.lanroza.model;

import android.os.Parcel;
import android.os.Parcelable;

public class UserTeacher implements Parcelable {
    public String tid;
	public String end_date;
	public String valid;
	public String create_time;
	public String uid;
	public String service_price;
	public String service_pid;
	public String nickname;
	public String avatar;

	/**
	 * The empty public constructor lets code build an instance and fill its fields directly; the
	 * Parcel constructor is used through CREATOR.
	 */
	public UserTeacher() {

	}

	/**
	 * Reads the nine strings in exactly the order writeToParcel writes them, tid first and avatar
	 * last; a new field must be added at the same position in both methods.
	 */
	protected UserTeacher(Parcel in) {
		tid = in.readString();
		end_date = in.readString();
		valid = in.readString();
		create_time = in.readString();
		uid = in.readString();
		service_price = in.readString();
		service_pid = in.readString();
		nickname = in.readString();
		avatar = in.readString();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(tid);
		dest.writeString(end_date);
		dest.writeString(valid);
		dest.writeString(create_time);
		dest.writeString(uid);
		dest.writeString(service_price);
		dest.writeString(service_pid);
		dest.writeString(nickname);
		dest.writeString(avatar);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public static final Creator<UserTeacher> CREATOR = new Creator<UserTeacher>() {
		@Override
		public UserTeacher createFromParcel(Parcel in) {
			return new UserTeacher(in);
		}

		@Override
		public UserTeacher[] newArray(int size) {
			return new UserTeacher[size];
		}
	};
}
