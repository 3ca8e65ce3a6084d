package com.ralvelin.lanroza.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One achievement row. prefix names the kind ("S", "D", "W" or "R"); count of tasks done, stars
 * reached (0 to 3) and the rewards are numbers.
 */
public class Achievement implements Parcelable {
	public String name;
	public String desc;
	public String prefix;
	public int count;
	public int tasks;
	public int stars;
	public int reward_gems;
	public int reward_score;

	public Achievement() {
	}

	protected Achievement(Parcel in) {
		name = in.readString();
		desc = in.readString();
		prefix = in.readString();
		count = in.readInt();
		tasks = in.readInt();
		stars = in.readInt();
		reward_gems = in.readInt();
		reward_score = in.readInt();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Same order as the Parcel constructor.
		dest.writeString(name);
		dest.writeString(desc);
		dest.writeString(prefix);
		dest.writeInt(count);
		dest.writeInt(tasks);
		dest.writeInt(stars);
		dest.writeInt(reward_gems);
		dest.writeInt(reward_score);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public static final Creator<Achievement> CREATOR = new Creator<Achievement>() {
		@Override
		public Achievement createFromParcel(Parcel in) {
			return new Achievement(in);
		}

		@Override
		public Achievement[] newArray(int size) {
			return new Achievement[size];
		}
	};
}
