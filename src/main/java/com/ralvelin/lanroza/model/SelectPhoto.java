/*
 * Pairs a photo path and url with a select flag, and can travel in a Parcel: the flag is one byte,
 * written as 1 or 0 and read back as true for any nonzero byte.
 */
package com.ralvelin.lanroza.model;

import android.os.Parcel;
import android.os.Parcelable;

public class SelectPhoto implements Parcelable {

    public String path;
    public String url;
    public boolean select = false;

    public SelectPhoto() {
    }


    /**
     * Reads path, url and the byte in the order writeToParcel writes them.
     */
    protected SelectPhoto(Parcel in) {
        path = in.readString();
        url = in.readString();
        select = in.readByte() != 0;
    }

    public static final Creator<SelectPhoto> CREATOR = new Creator<SelectPhoto>() {
        @Override
        public SelectPhoto createFromParcel(Parcel in) {
            return new SelectPhoto(in);
        }

        @Override
        public SelectPhoto[] newArray(int size) {
            return new SelectPhoto[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(path);
        dest.writeString(url);
        dest.writeByte((byte) (select ? 1 : 0));
    }
}
