// Stand-in for circledialog's ButtonParams: the button text colour (ARGB) and size (px; 0 keeps the default).
package com.mylhyl.circledialog.params;

public class ButtonParams {
    public int textColor = 0xFF000000;
    public int textSize;
}
