/*
 * Carries one course's fields and lets Android pass them between components in a Parcel.
 * writeToParcel writes the fields in a fixed order, and the Parcel constructor, reached through
 * CREATOR, reads them back in that same order, so the two lists must always change together. Most
 * fields travel as strings; is_open and vmode travel as ints. pinned is never written, so a copy
 * rebuilt from a parcel has it false.
 */
package com.ralvelin.lanroza.model;

import android.os.Parcel;
import android.os.Parcelable;

public class CourseDetails implements Parcelable {
    public String course_id;
    public String category_id;
    public String name;
    public String name_alias;
    public String cover;
    public String cover_small;
    public String level;
    public String product_id;
    public String product_price;
    public String cname;
    public String lang;
    public String start_time;
    public String sort;
    public String upload;
    public String last_play;
    public String total;
    public String is_vip;
    public String gems;
    public String note;
    public String number;
    public int is_open;
    public String nickname;
    public String remark;
    public int vmode;
    public String paid;
    public String can_try;
    public String editor;
    public String ctype;


    /**
     * Not part of the parcel: writeToParcel skips it and the Parcel constructor leaves it at its
     * default of false.
     */
    public boolean pinned;

    /**
     * Leaves every field null, 0 or false so callers can fill them directly.
     */
    public CourseDetails() {
    }

    /**
     * A Parcel carries no field names, so this must read in exactly the order writeToParcel
     * writes; a reordered or missing read shifts every later value into the wrong field.
     */
    public CourseDetails(Parcel in) {
        course_id = in.readString();
        category_id = in.readString();
        name = in.readString();
        name_alias = in.readString();
        cover = in.readString();
        cover_small = in.readString();
        level = in.readString();
        product_id = in.readString();
        product_price = in.readString();
        cname = in.readString();
        lang = in.readString();
        start_time = in.readString();
        sort = in.readString();
        upload = in.readString();
        last_play = in.readString();
        total = in.readString();
        is_vip = in.readString();
        gems = in.readString();
        note = in.readString();
        number = in.readString();
        // Read as an int to match writeInt in writeToParcel; reading it with readString would
        // misalign everything after it, as would the same mistake for vmode.
        is_open = in.readInt();
        nickname = in.readString();
        remark = in.readString();
        vmode = in.readInt();
        paid = in.readString();
        can_try = in.readString();
        editor = in.readString();
        ctype = in.readString();
    }

    /**
     * Used by the Android framework to rebuild a CourseDetails from a Parcel and to allocate
     * arrays of them.
     */
    public static final Creator<CourseDetails> CREATOR = new Creator<CourseDetails>() {
        @Override
        public CourseDetails createFromParcel(Parcel in) {
            return new CourseDetails(in);
        }

        @Override
        public CourseDetails[] newArray(int size) {
            return new CourseDetails[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * flags is ignored; each value is written in the order the Parcel constructor expects.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(course_id);
        dest.writeString(category_id);
        dest.writeString(name);
        dest.writeString(name_alias);
        dest.writeString(cover);
        dest.writeString(cover_small);
        dest.writeString(level);
        dest.writeString(product_id);
        dest.writeString(product_price);
        dest.writeString(cname);
        dest.writeString(lang);
        dest.writeString(start_time);
        dest.writeString(sort);
        dest.writeString(upload);
        dest.writeString(last_play);
        dest.writeString(total);
        dest.writeString(is_vip);
        dest.writeString(gems);
        dest.writeString(note);
        dest.writeString(number);
        dest.writeInt(is_open);
        dest.writeString(nickname);
        dest.writeString(remark);
        dest.writeInt(vmode);
        dest.writeString(paid);
        dest.writeString(can_try);
        dest.writeString(editor);
        dest.writeString(ctype);
    }
}
