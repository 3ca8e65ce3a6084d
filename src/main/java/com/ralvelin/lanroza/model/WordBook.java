/*
 * Parcelable word-book entry that holds a word with its phonetics, example sentences, language,
 * type and update time, plus an int direction that defaults to 0.
 */
package com.ralvelin.lanroza.model;

import android.os.Parcel;
import android.os.Parcelable;

public class WordBook implements Parcelable {
    public String text;//内容
    public String lang;
    public String update_time;//修改时间
    public String type;
    public String upload;
    public String word;//单词
    public String ps;//发音
    public String ex_cn;//例句（中）
    public String ex_en;//例句（英）
    /**
     * The only int field; new instances start at 0, and the Parcel carries it with writeInt and
     * readInt.
     */
    public int direction = 0;
    public String ps_kk;//kk音标
    public String another;

    /**
     * Empty constructor for building entries field by field; the Parcel constructor is used
     * through CREATOR.
     */
    public WordBook() {

    }

    /**
     * Reads in writeToParcel order, not in declaration order: direction comes after ex_en, then
     * another before ps_kk even though ps_kk is declared first, so both methods must change
     * together.
     */
    protected WordBook(Parcel in) {
        text = in.readString();
        lang = in.readString();
        update_time = in.readString();
        type = in.readString();
        upload = in.readString();
        word = in.readString();
        ps = in.readString();
        ex_cn = in.readString();
        ex_en = in.readString();
        direction = in.readInt();
        another = in.readString();
        ps_kk = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.text);
        dest.writeString(this.lang);
        dest.writeString(this.update_time);
        dest.writeString(this.type);
        dest.writeString(this.upload);
        dest.writeString(this.word);
        dest.writeString(this.ps);
        dest.writeString(this.ex_cn);
        dest.writeString(this.ex_en);
        dest.writeInt(this.direction);
        dest.writeString(this.another);
        dest.writeString(this.ps_kk);
    }

    public static final Parcelable.Creator<WordBook> CREATOR = new Parcelable.Creator<WordBook>() {
        @Override
        public WordBook createFromParcel(Parcel source) {
            return new WordBook(source);
        }

        @Override
        public WordBook[] newArray(int size) {
            return new WordBook[size];
        }
    };
}
