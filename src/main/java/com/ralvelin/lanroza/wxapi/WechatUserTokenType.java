/*
 * Gson type token that reads the code-for-token exchange reply as a WechatUser.
 */
package com.ralvelin.lanroza.wxapi;

import com.ralvelin.lanroza.model.WechatUser;
import com.google.gson.reflect.TypeToken;

class WechatUserTokenType extends TypeToken<WechatUser> {
}
