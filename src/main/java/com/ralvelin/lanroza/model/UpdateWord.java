/*
 * Describes an update file by version code, file and size strings, and is Parcelable, writing and
 * reading those three in the same order.
 */
package com.ralvelin.lanroza.model;

import android.os.Parcel;
import android.os.Parcelable;

public class UpdateWord implements Parcelable {
    public String ver_code;
    public String file;
    public String size;

    /**
     * The only constructor reads from a Parcel and is protected, so outside the package instances
     * come through CREATOR.
     */
    protected UpdateWord(Parcel in) {
        ver_code = in.readString();
        file = in.readString();
        size = in.readString();
    }

    public static final Creator<UpdateWord> CREATOR = new Creator<UpdateWord>() {
        @Override
        public UpdateWord createFromParcel(Parcel in) {
            return new UpdateWord(in);
        }

        @Override
        public UpdateWord[] newArray(int size) {
            return new UpdateWord[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(ver_code);
        dest.writeString(file);
        dest.writeString(size);
    }
}
