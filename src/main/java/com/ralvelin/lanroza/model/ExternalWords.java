/*
 * Holds a word with several text fields and an int time, and is Parcelable: writeToParcel writes
 * the five strings and then last_time, and the Parcel constructor reads them back in that same
 * order.
 */
package com.ralvelin.lanroza.model;

import android.os.Parcel;
import android.os.Parcelable;

public class ExternalWords implements Parcelable {

    public String word;

    public String ps;

    public String ex_cn;

    public String ex_en;

    public String ps_kk;


    public int last_time;

    public ExternalWords() {
    }

    /**
     * Protected, so code outside the package and subclasses rebuilds instances through CREATOR;
     * the read order must stay in step with writeToParcel.
     */
    protected ExternalWords(Parcel in) {
        word = in.readString();
        ps = in.readString();
        ex_cn = in.readString();
        ex_en = in.readString();
        ps_kk = in.readString();
        last_time = in.readInt();
    }

    public static final Creator<ExternalWords> CREATOR = new Creator<ExternalWords>() {
        @Override
        public ExternalWords createFromParcel(Parcel in) {
            return new ExternalWords(in);
        }

        @Override
        public ExternalWords[] newArray(int size) {
            return new ExternalWords[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * flags is unused; every field is written.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(word);
        dest.writeString(ps);
        dest.writeString(ex_cn);
        dest.writeString(ex_en);
        dest.writeString(ps_kk);
        dest.writeInt(last_time);
    }
}
