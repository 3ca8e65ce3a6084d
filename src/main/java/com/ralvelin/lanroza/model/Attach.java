package com.ralvelin.lanroza.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One attachment of a union application: a language recording (lang_id, lang_name, align, rid,
 * duration in seconds) or a photo. attach is a server URL once uploaded, a local path before.
 */
public class Attach implements Parcelable {
	public String att_id;
	public String attach;
	public String att_thumb;
	public int duration;
	public String rid;
	public String lang_id;
	public String lang_name;
	public String align;

	public Attach() {
	}

	protected Attach(Parcel in) {
		att_id = in.readString();
		attach = in.readString();
		att_thumb = in.readString();
		duration = in.readInt();
		rid = in.readString();
		lang_id = in.readString();
		lang_name = in.readString();
		align = in.readString();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(att_id);
		dest.writeString(attach);
		dest.writeString(att_thumb);
		dest.writeInt(duration);
		dest.writeString(rid);
		dest.writeString(lang_id);
		dest.writeString(lang_name);
		dest.writeString(align);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public static final Creator<Attach> CREATOR = new Creator<Attach>() {
		@Override
		public Attach createFromParcel(Parcel in) {
			return new Attach(in);
		}

		@Override
		public Attach[] newArray(int size) {
			return new Attach[size];
		}
	};
}
