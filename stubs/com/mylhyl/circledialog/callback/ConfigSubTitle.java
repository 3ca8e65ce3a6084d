// Stand-in for circledialog's ConfigSubTitle: lets the caller style the dialog's subtitle before it is shown.
package com.mylhyl.circledialog.callback;

import com.mylhyl.circledialog.params.SubTitleParams;

public abstract class ConfigSubTitle {
    public abstract void onConfig(SubTitleParams params);
}
