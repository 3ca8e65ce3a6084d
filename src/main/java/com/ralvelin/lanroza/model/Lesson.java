/*
 * Holds one lesson's fields and makes it Parcelable. writeToParcel and the Parcel constructor walk
 * the same sequence of strings, ints and one float, and that sequence differs from the declaration
 * order because guide_audio and guide_text come last. Any added field must be written and read at
 * the same position in both methods.
 */
package com.ralvelin.lanroza.model;

import android.os.Parcel;
import android.os.Parcelable;

public class Lesson implements Parcelable {
    public String lesson_id;
    public String course_id;
    public String title;
    public String duration;
    public String size;
    public String audio;
    public String showtime;
    public String cached;
    public String break_time;
    public int progress;
    public int maxprogress;
    public String guide_audio;
    public String guide_text;
    public String locked;
    public float rate;
    public String need_backup;
    public int sync_time;

    public Lesson() {
    }

    /**
     * Types must match as well as order: progress, maxprogress and sync_time are read as ints and
     * rate as a float; reading rate with readInt would misread it and every value after it.
     */
    public Lesson(Parcel in) {
        lesson_id = in.readString();
        course_id = in.readString();
        title = in.readString();
        duration = in.readString();
        size = in.readString();
        audio = in.readString();
        showtime = in.readString();
        cached = in.readString();
        break_time = in.readString();
        progress = in.readInt();
        maxprogress = in.readInt();
        locked = in.readString();
        rate = in.readFloat();
        need_backup = in.readString();
        sync_time = in.readInt();
        // These two come last because writeToParcel writes them last, after sync_time.
        guide_audio = in.readString();
        guide_text = in.readString();
    }

    /**
     * Framework entry point that calls the Parcel constructor.
     */
    public static final Creator<Lesson> CREATOR = new Creator<Lesson>() {
        @Override
        public Lesson createFromParcel(Parcel in) {
            return new Lesson(in);
        }

        @Override
        public Lesson[] newArray(int size) {
            return new Lesson[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes in the same sequence the Parcel constructor reads; flags is ignored.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(lesson_id);
        dest.writeString(course_id);
        dest.writeString(title);
        dest.writeString(duration);
        dest.writeString(size);
        dest.writeString(audio);
        dest.writeString(showtime);
        dest.writeString(cached);
        dest.writeString(break_time);
        dest.writeInt(progress);
        dest.writeInt(maxprogress);
        dest.writeString(locked);
        dest.writeFloat(rate);
        dest.writeString(need_backup);
        dest.writeInt(sync_time);
        dest.writeString(guide_audio);
        dest.writeString(guide_text);
    }
}
