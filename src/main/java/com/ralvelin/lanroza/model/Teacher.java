/*
 * Holds a teacher's profile and service fields, all strings, and implements Parcelable.
 * writeToParcel writes them in declaration order and the Parcel constructor reads them back in
 * that order, so the two methods must change together.
 */
package com.ralvelin.lanroza.model;

import android.os.Parcel;
import android.os.Parcelable;

public class Teacher implements Parcelable {
    public String user_id;
    public String nickname;
    public String job;
    public String profile;
    public String service_tags;
    public String service_price;
    public String service_pid;
    public String tavatar;
    public String tavatar_large;
    public String end_date;

    /**
     * Both constructors are protected, so code outside this package and its subclasses cannot call
     * new Teacher() directly.
     */
    protected Teacher() {
    }

    protected Teacher(Parcel in) {
        user_id = in.readString();
        nickname = in.readString();
        job = in.readString();
        profile = in.readString();
        service_tags = in.readString();
        service_price = in.readString();
        service_pid = in.readString();
        tavatar = in.readString();
        tavatar_large = in.readString();
        end_date = in.readString();
    }

    /**
     * The public way to rebuild a Teacher from a Parcel, through the protected constructor.
     */
    public static final Creator<Teacher> CREATOR = new Creator<Teacher>() {
        @Override
        public Teacher createFromParcel(Parcel in) {
            return new Teacher(in);
        }

        @Override
        public Teacher[] newArray(int size) {
            return new Teacher[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * flags is ignored; the order here must match the Parcel constructor.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(user_id);
        dest.writeString(nickname);
        dest.writeString(job);
        dest.writeString(profile);
        dest.writeString(service_tags);
        dest.writeString(service_price);
        dest.writeString(service_pid);
        dest.writeString(tavatar);
        dest.writeString(tavatar_large);
        dest.writeString(end_date);
    }
}
