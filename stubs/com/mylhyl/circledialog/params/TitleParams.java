// Stand-in for circledialog's TitleParams: the title text colour (ARGB) and size (px; 0 keeps the default).
package com.mylhyl.circledialog.params;

public class TitleParams {
    public int textColor = 0xFF000000;
    public int textSize;
}
