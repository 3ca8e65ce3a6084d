/*
 * Orders lessons by their showtime strings, treating null as empty. Mode 0 sorts ascending. Mode 2
 * puts larger cached strings first and breaks ties by descending showtime. Any other mode sorts by
 * descending showtime.
 */
package com.lanroza.activity;

import cn.zalnera.AppUtils;

import com.ralvelin.lanroza.model.Lesson;

import java.util.Comparator;

public class LessonComparator implements Comparator {

    public LessonComparator(int sortMode) {
        this.sortMode = sortMode;
    }

    private int sortMode;

    @Override
    public int compare(Object o1, Object o2) {
        Lesson l1 = (Lesson) o1;
        Lesson l2 = (Lesson) o2;
        // A null showtime counts as an empty string, so it sorts as the lowest value.
        String time1 = l1.showtime == null ? "" : l1.showtime;
        String time2 = l2.showtime == null ? "" : l2.showtime;
        // Showtimes compare as text rather than numbers: "9" sorts after "10".
        if (sortMode == 0)
            return time1.compareTo(time2);
        else if (sortMode == 2) {
            String cached1 = AppUtils.isBlank(l1.cached) ? "0" : l1.cached;
            String cached2 = AppUtils.isBlank(l2.cached) ? "0" : l2.cached;
            // The arguments are swapped for descending order, so "1" sorts before "0"; a blank
            // cached value counts as "0".
            int cachedResult = cached2.compareTo(cached1);
            if (cachedResult == 0) return time2.compareTo(time1);
            else return cachedResult;
        } else return time2.compareTo(time1);
    }
}
