/*
 * Groups a list of CourseDetails under a category id, a name and a type.
 */
package com.ralvelin.lanroza.model;

import java.util.List;

public class Course {
    public String category_id;
    public String cname;
    public String ctype;
    public List<CourseDetails> courses;
}
