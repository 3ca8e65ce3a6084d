/*
 * Picker entry holding cn and en strings; the picker shows cn.
 */
package com.ralvelin.lanroza.model;

import com.contrarywind.interfaces.IPickerViewData;

public class Option implements IPickerViewData {
    public String cn;
    public String en;

    @Override
    public String getPickerViewText() {
        return cn;
    }
}
