/*
 * A named selection value offered within a PayStep.
 */
package com.ralvelin.lanroza.model;

public class PayStepSelection {
    public String name;
    public String selection;
}
