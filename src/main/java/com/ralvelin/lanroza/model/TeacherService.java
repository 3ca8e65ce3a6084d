/*
 * Holds the is_teacher value, service price, end date and end_days, all as strings.
 */
package com.ralvelin.lanroza.model;

public class TeacherService {
    public String is_teacher;
    public String service_price;
    public String end_date;
    public String end_days;
}
