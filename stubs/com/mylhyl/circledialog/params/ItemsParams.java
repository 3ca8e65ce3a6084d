// Stand-in for circledialog's ItemsParams: the items text colour (ARGB) and size (px; 0 keeps the default).
package com.mylhyl.circledialog.params;

public class ItemsParams {
    // The items given to setItems.
    public Object items;
    public int textColor = 0xFF000000;
    public int textSize;
}
