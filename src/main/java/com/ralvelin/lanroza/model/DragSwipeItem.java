package com.ralvelin.lanroza.model;

/**
 * All flags start false, so a new row is a plain entry that is not pinned.
 */
public class DragSwipeItem {
    public boolean isSection = false;
    public boolean isSectionItem = false;

    public boolean pinedToSwipeLeft = false;
    public CourseDetails courseDetails;


}
