/*
 * Orders maps by their last_time value, largest first, parsing each value's string form as a
 * float.
 */
package com.lanroza.activity;

import java.util.Comparator;
import java.util.Map;

public class LastTimeComparator implements Comparator {
    @Override
    public int compare(Object object1, Object object2) {
        Map<String, Object> speech1 = (Map<String, Object>)object1;
        Map<String, Object> speech2 = (Map<String, Object>)object2;
        // A missing last_time key or a value that does not parse as a number throws during the
        // sort.
        float count1 = Float.parseFloat(speech1.get("last_time").toString());
        float count2 = Float.parseFloat(speech2.get("last_time").toString());
        // The values are compared exactly, so 10.9 sorts before 10.2.
        return Float.compare(count2, count1);

    }
}
