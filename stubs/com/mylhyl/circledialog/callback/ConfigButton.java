// Stand-in for circledialog's ConfigButton: lets the caller style the dialog's button before it is shown.
package com.mylhyl.circledialog.callback;

import com.mylhyl.circledialog.params.ButtonParams;

public abstract class ConfigButton {
    public abstract void onConfig(ButtonParams params);
}
