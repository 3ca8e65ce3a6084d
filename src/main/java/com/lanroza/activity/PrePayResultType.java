/*
 * Gson type token for JSONResult<WeChatPrePay>, so a prepay response's data parses into a
 * WeChatPrePay object.
 */
package com.lanroza.activity;

import com.ralvelin.lanroza.model.JSONResult;
import com.ralvelin.lanroza.model.WeChatPrePay;
import com.google.gson.reflect.TypeToken;

class PrePayResultType extends TypeToken<JSONResult<WeChatPrePay>> {
    PrePayResultType(PayActivity.PayHandler.PrePayCallback callback) {

    }
}
