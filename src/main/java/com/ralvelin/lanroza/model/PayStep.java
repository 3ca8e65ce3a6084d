/*
 * One step with a type, a title and its list of selections.
 */
package com.ralvelin.lanroza.model;

import java.util.List;

public class PayStep {
    public int step_type;
    public String title;
    public List<PayStepSelection> selectbtn;
}
