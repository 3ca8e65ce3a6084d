// Stand-in for circledialog's ConfigItems: lets the caller style the dialog's items before it is shown.
package com.mylhyl.circledialog.callback;

import com.mylhyl.circledialog.params.ItemsParams;

public abstract class ConfigItems {
    public abstract void onConfig(ItemsParams params);
}
