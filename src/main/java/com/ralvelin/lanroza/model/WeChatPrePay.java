/*
 * Pre-pay parameters parsed by Gson; all are strings except the int timestamp.
 */
package com.ralvelin.lanroza.model;

import com.google.gson.annotations.SerializedName;

public class WeChatPrePay {
    public String appid;
    public String noncestr;
    /**
     * Gson writes this field as _packpage and reads either _packpage or package, because package
     * is a Java keyword.
     */
    @SerializedName(value = "_packpage", alternate = {"package"})
    public String _package;
    public String partnerid;
    public String prepayid;
    public String sign;
    public int timestamp;
}
