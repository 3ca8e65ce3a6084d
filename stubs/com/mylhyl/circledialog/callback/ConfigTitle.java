// Stand-in for circledialog's ConfigTitle: lets the caller style the dialog's title before it is shown.
package com.mylhyl.circledialog.callback;

import com.mylhyl.circledialog.params.TitleParams;

public abstract class ConfigTitle {
    public abstract void onConfig(TitleParams params);
}
