// Stand-in for circledialog's SubTitleParams: the subtitle row height (px; 0 wraps its text) and background colour.
package com.mylhyl.circledialog.params;

public class SubTitleParams {
    public int height;
    public int backgroundColor;
}
